package com.lantavo.app.widgets.calendar.utils

import com.lantavo.app.widgets.core.Jalaali
import com.lantavo.app.widgets.core.JalaliDate

/**
 * Iranian-civil Hijri calendar, computed from a fixed table of month
 * lengths. The table covers 1445–1448; dates outside it return null.
 */
object IranianHijri {

  /** Month lengths per Hijri year, Muharram first. */
  private val monthLengths: Map<Int, IntArray> = mapOf(
    1445 to intArrayOf(30, 29, 30, 29, 30, 29, 30, 29, 30, 29, 30, 29),
    1446 to intArrayOf(30, 30, 30, 29, 30, 30, 29, 30, 29, 29, 29, 30),
    1447 to intArrayOf(29, 30, 30, 30, 30, 29, 30, 29, 30, 29, 29, 29),
    1448 to intArrayOf(30, 29, 30, 29, 30, 30, 30, 29, 30, 30, 29, 29)
  )

  /** JDN of 1 Muharram 1445, the start of the table. */
  private val firstMuharram1445 = Jalaali.toJdn(JalaliDate(1402, 4, 28))

  fun fromJdn(jdn: Int): HijriDate? {
    var delta = jdn - firstMuharram1445
    // Days before 1 Muharram 1445 lie outside the table.
    if (delta < 0) return null
    var year = 1445
    var month = 1
    while (true) {
      // Walking past 1448 misses the map and returns null, which also ends the loop.
      val lengths = monthLengths[year] ?: return null
      val length = lengths[month - 1]
      // delta is a 0-based offset into the month. With 30 days in Muharram 1445, delta 30 moves on
      // to Safar with delta 0, which is day 1.
      if (delta < length) return HijriDate(year, month, delta + 1)
      delta -= length
      month++
      if (month > 12) { month = 1; year++ }
    }
  }
}
