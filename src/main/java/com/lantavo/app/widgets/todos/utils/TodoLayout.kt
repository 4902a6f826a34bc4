package com.lantavo.app.widgets.todos.utils

import kotlin.math.min

/**
 * Scale factor for the todo list at the current widget size, scaling text and
 * the check circle together, clamped between [MIN_SCALE] and [MAX_SCALE].
 */
fun todoListScale(width: Float, height: Float): Float =
  min(width / LIST_WIDTH, height / LIST_HEIGHT).coerceIn(MIN_SCALE, MAX_SCALE)

/**
 * Size at scale 1; e.g. 84 by 192 gives min(0.5, 1) = 0.5, clamped to 0.6.
 */
private const val LIST_WIDTH = 168f
private const val LIST_HEIGHT = 192f

private const val MIN_SCALE = 0.6f

private const val MAX_SCALE = 1.6f
