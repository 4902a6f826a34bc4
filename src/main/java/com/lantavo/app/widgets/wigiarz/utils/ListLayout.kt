package com.lantavo.app.widgets.wigiarz.utils

import kotlin.math.min

/**
 * The smaller ratio keeps the board inside the widget: 336 by 192 gives min(2, 1) = 1.
 */
private const val BOARD_WIDTH = 168F

private const val BOARD_HEIGHT = 192F

private const val MIN_SCALE = 0.6F

private const val MAX_SCALE = 1.6F

/** Rows in the list layout. */
const val LIST_ROWS = 3

/** Scales the list board to fit [width] by [height], within [MIN_SCALE] and [MAX_SCALE]. */
fun listScale(width: Float, height: Float): Float =
    min(width / BOARD_WIDTH, height / BOARD_HEIGHT).coerceIn(MIN_SCALE, MAX_SCALE)
