package com.lantavo.app.widgets.core

/** A day of the Jalaali calendar; month 1 is Farvardin. */
data class JalaliDate(val year: Int, val month: Int, val day: Int)
