package com.lantavo.app.widgets.calendar.utils

/**
 * The today cell's shape, picked by the cell's aspect ratio:
 * - [SQUARE] — everything else
 * - [STRIP] — wide and short (≥1.5× wider than tall)
 * - [TALL] — tall and narrow (≥1.5× taller than wide)
 */
enum class TodayShape { SQUARE, STRIP, TALL }
