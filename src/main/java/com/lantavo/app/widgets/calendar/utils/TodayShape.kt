package com.lantavo.app.widgets.calendar.utils

/**
 * The today cell's shape, picked by the cell's aspect ratio:
 * - [SQUARE] — everything else
 * - [STRIP] — wide and short (≥1.5× wider than tall)
 * - [TALL] — tall and narrow (≥1.5× taller than wide)
 */
enum class TodayShape { SQUARE, STRIP, TALL }

/** The aspect ratio at which a cell opts into its stretched today shape. */
private const val STRETCHED = 1.5f

/** See [TodayShape]; non-positive dims fall back to [TodayShape.SQUARE]. */
fun todayShape(width: Float, height: Float): TodayShape = when {
  width <= 0f || height <= 0f -> TodayShape.SQUARE
  // Checked before TALL; the bound is inclusive, so 150×100 (exactly 1.5) is a STRIP.
  width >= height * STRETCHED -> TodayShape.STRIP
  height >= width * STRETCHED -> TodayShape.TALL
  else -> TodayShape.SQUARE
}
