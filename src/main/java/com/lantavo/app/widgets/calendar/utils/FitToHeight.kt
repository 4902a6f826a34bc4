package com.lantavo.app.widgets.calendar.utils

import kotlin.math.min

/**
 * Scale factor in `[0, 1]` that fits content of [needed] height into the
 * [available] height, never enlarging it. Nothing needed gives 1f; no room
 * gives 0f.
 */
fun fitToHeight(needed: Float, available: Float): Float = when {
  // Checked first so a zero needed is never divided by; 0 by 0 gives 1f.
  needed <= 0f -> 1f
  available <= 0f -> 0f
  else -> min(1f, available / needed)
}
