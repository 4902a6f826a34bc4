@file:JvmName("JalaaliKt")

package com.lantavo.app.widgets.core

import java.util.Locale

/** Gregorian `yyyy-MM-dd` for a Julian Day Number (never altered by the
 *  widget language). */
fun isoDate(jdn: Int): String {
    val date = Jalaali.gregorianFromJdn(jdn)
    // Locale.ROOT keeps ASCII digits, so the key matches MoodLog dates.
    return String.format(Locale.ROOT, "%04d-%02d-%02d", date.year, date.month, date.day)
}
