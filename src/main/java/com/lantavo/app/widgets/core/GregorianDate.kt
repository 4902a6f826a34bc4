package com.lantavo.app.widgets.core

/** A day of the Gregorian calendar; month 1 is January. */
data class GregorianDate(val year: Int, val month: Int, val day: Int)
