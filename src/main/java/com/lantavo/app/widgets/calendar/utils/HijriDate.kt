package com.lantavo.app.widgets.calendar.utils

/** A day of the Iranian Hijri calendar; month 1 is Muharram. */
data class HijriDate(val year: Int, val month: Int, val day: Int)
