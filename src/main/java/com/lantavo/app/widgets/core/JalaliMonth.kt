package com.lantavo.app.widgets.core

/** One Jalaali month, addressable by (year, month). Positions are JDNs. */
data class JalaliMonth(val year: Int, val month: Int) {
    /** Month length in days (Esfand of a leap year gives 30). */
    val length: Int get() = Jalaali.monthLength(year, month)

    /** JDN of the month's first day. */
    val firstDay: Int get() = Jalaali.toJdn(JalaliDate(year, month, 1))

    /** JDN of the month's last day. */
    val lastDay: Int get() = firstDay + length - 1

    /** This month shifted by [by] months (shifting past Esfand or Farvardin
     *  rolls over the year). */
    fun shifted(by: Int): JalaliMonth {
        // Months counted from year 0. floorDiv and floorMod keep negative ordinals right. For
        // example, Esfand 1402 shifted by 1 gives 1402*12+11+1 = 16836, which is Farvardin 1403.
        val ordinal = year * 12 + (month - 1) + by
        return JalaliMonth(
            Math.floorDiv(ordinal, 12),
            Math.floorMod(ordinal, 12) + 1,
        )
    }

    companion object {
        /** The month containing the given JDN. */
        fun containing(jdn: Int): JalaliMonth {
            val date = Jalaali.fromJdn(jdn)
            return JalaliMonth(date.year, date.month)
        }
    }
}
