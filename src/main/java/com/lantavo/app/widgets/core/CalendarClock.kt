package com.lantavo.app.widgets.core

import java.util.Calendar
import java.util.TimeZone

/** Date and time in the app's fixed time zone. */
object CalendarClock {
    /**
     * All dates are computed in this zone, whatever the device's zone is.
     */
    const val TIME_ZONE = "Asia/Tehran"

    private fun calendar(now: Long): Calendar = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE)).apply {
        timeInMillis = now
    }

    /** Today as a Julian-Day Number in the local calendar. */
    fun todayJdn(now: Long = System.currentTimeMillis()): Int {
        val cal = calendar(now)
        // Calendar.MONTH is zero-based, so adding 1 gives months 1 to 12.
        return Jalaali.gregorianToJdn(
            year = cal.get(Calendar.YEAR),
            month = cal.get(Calendar.MONTH) + 1,
            day = cal.get(Calendar.DAY_OF_MONTH),
        )
    }

    /** Next local midnight, where "today" changes. */
    fun nextDayStart(now: Long = System.currentTimeMillis()): Long = calendar(now).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // The day is added after zeroing the time, so at exactly midnight the result is the
        // following midnight, never now.
        add(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis

    /** Minutes since local midnight. */
    fun minuteOfDay(now: Long = System.currentTimeMillis()): Int = calendar(now).let {
        // For example, 13:45 gives 13 * 60 + 45 = 825.
        it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE)
    }

    /** A wall-clock instant on the day given as a Julian-Day Number. */
    fun millisAt(jdn: Int, hour: Int, minute: Int = 0): Long {
        val gregorian = Jalaali.gregorianFromJdn(jdn)
        return Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE)).apply {
            // Clearing drops the current milliseconds, so the result lands exactly on the minute.
            clear()
            set(gregorian.year, gregorian.month - 1, gregorian.day, hour, minute, 0)
        }.timeInMillis
    }
}
