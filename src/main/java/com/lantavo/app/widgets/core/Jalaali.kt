package com.lantavo.app.widgets.core

import java.util.Locale

/**
 * Gregorian ↔ Jalaali (Persian solar) conversion through Julian Day Numbers.
 */
object Jalaali {
    /** Jalaali years at which the 33-year leap cycle pattern breaks. */
    private val breaks = intArrayOf(
        -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635,
        2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178,
    )

    /**
     * leap is 0 in a leap year (isLeapYear tests exactly that); march is the March day of
     * Farvardin 1 in gregorianYear.
     */
    private class YearInfo(val leap: Int, val gregorianYear: Int, val march: Int)

    private fun yearInfo(jalaliYear: Int): YearInfo {
        // Jalaali year N begins in March of Gregorian year N + 621.
        val gregorianYear = jalaliYear + 621
        var days = -14
        var breakIdx = breaks[0]
        var breakGap = 0
        for (i in 1 until breaks.size) {
            val jp = breaks[i]
            breakGap = jp - breakIdx
            if (jalaliYear < jp) break
            breakIdx = jp
            days += breakGap / 33 * 8 + breakGap % 33 / 4
        }
        val jump = jalaliYear - breakIdx
        days += jump / 33 * 8 + (jump % 33 + 3) / 4
        if (breakGap % 33 == 4 && breakGap - jump == 4) days += 1
        val leapG = gregorianYear / 4 -
            (gregorianYear / 100 + 1) * 3 / 4 - 150
        val march = 20 + days - leapG
        // Position of the year within its 33-year cycle, adjusted near a break,
        // before the 4-year leap arithmetic below.
        var shiftedJump = jump
        if (breakGap - jump < 6) shiftedJump = jump - breakGap + (breakGap + 4) / 33 * 33
        val mod = ((shiftedJump + 1) % 33 - 1) % 4
        val leap = if (mod == -1) 4 else mod
        return YearInfo(leap, gregorianYear, march)
    }

    fun isLeapYear(year: Int): Boolean = yearInfo(year).leap == 0

    /** Days in a Jalaali month (leap years give Esfand 30). */
    fun monthLength(year: Int, month: Int): Int = when {
        month <= 6 -> 31
        month <= 11 -> 30
        isLeapYear(year) -> 30
        else -> 29
    }

    /** Gregorian date → Julian Day Number (integer, noon). */
    fun gregorianToJdn(year: Int, month: Int, day: Int): Int {
        // a is -1 for January and February, so they count as the previous year and the leap day
        // falls at the end of the counted year.
        val a = (month - 8) / 6
        return (
            1461 * (year + a + 100100) / 4 +
                (153 * ((month + 9) % 12) + 2) / 5 +
                day - 34840408 - (year + 100100 + a) / 100 * 3 / 4 + 752
            )
    }

    /** Julian Day Number → Gregorian date. */
    fun gregorianFromJdn(jdn: Int): GregorianDate {
        val j = 4 * jdn + 139361631
        val k = j +
            ((4 * jdn + 183187720) / 146097 * 3 / 4 * 4 - 3908)
        val l = k % 1461 / 4 * 5 + 308
        val gd = l % 153 / 5 + 1
        val gm = l / 153 % 12 + 1
        val gy = k / 1461 - 100100 + (8 - gm) / 6
        return GregorianDate(gy, gm, gd)
    }

    /** Jalaali date → Julian Day Number. */
    fun toJdn(date: JalaliDate): Int {
        val info = yearInfo(date.year)
        val gm = 3
        var jdn = gregorianToJdn(info.gregorianYear, gm, info.march)
        // Months 1 to 6 have 31 days and 7 to 12 have 30. For month 8 this is 7*31 - 1*1 = 216
        // days, which is 186 + 30.
        jdn += (date.month - 1) * 31 - date.month / 7 * (date.month - 7) +
            date.day - 1
        return jdn
    }

    /** Julian Day Number → Jalaali date. */
    fun fromJdn(jdn: Int): JalaliDate {
        // The Jalaali year that starts in March of gy is gy - 621. Earlier days in gy move to the
        // year before.
        val gy = gregorianFromJdn(jdn).year
        var jy = gy - 621
        val r = yearInfo(jy)
        val jdn1f = gregorianToJdn(gy, 3, r.march)
        var k = jdn - jdn1f
        if (k >= 0) {
            // Offsets 0 to 185 fall in the six 31-day months.
            if (k <= 185) {
                return JalaliDate(jy, k / 31 + 1, k % 31 + 1)
            }
            // This skips the 186 days of the first half, leaving 30-day months.
            k -= 186
        } else {
            // Days before Nowruz belong to the second half of the previous year.
            jy -= 1
            // leap == 1 means the previous year was leap, so its second half has 180 days. Then k
            // = -1 becomes Esfand 30, or Esfand 29 when the count is 179.
            k += if (r.leap == 1) 180 else 179
        }
        return JalaliDate(jy, 7 + k / 30, k % 30 + 1)
    }

    /** Julian Day Number → weekday index with 0 = Shanbeh ... 6 = Jomeh. */
    fun weekdayFromSaturday(jdn: Int): Int = (jdn + 2) % 7
}

/** Gregorian `yyyy-MM-dd` for a Julian Day Number (never altered by the
 *  widget language). */
fun isoDate(jdn: Int): String {
    val date = Jalaali.gregorianFromJdn(jdn)
    // Locale.ROOT keeps ASCII digits, so the key matches MoodLog dates.
    return String.format(Locale.ROOT, "%04d-%02d-%02d", date.year, date.month, date.day)
}
