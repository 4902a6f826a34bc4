package com.lantavo.app.widgets.habits.utils

// How much to scale a habits widget so it reads the same at every grid span: the size is
// compared against the widget's reference size, the tighter axis decides, and the result
// is clamped to MIN_SCALE..MAX_SCALE.
private const val MIN_SCALE = 0.6f

private const val MAX_SCALE = 1.6f

// The list widget's reference size.
private const val LIST_WIDTH = 168f
/**
 * For example, a list widget at 252×192 gives min(1.5, 1.0) = 1.0, so the height, the tighter
 * axis, decides.
 */
private const val LIST_HEIGHT = 192f

// The heatmap widget's reference size.
private const val HEATMAP_WIDTH = 336f
/**
 * A heatmap at 168×108 gives min(0.5, 0.5) = 0.5, which is raised to MIN_SCALE, 0.6.
 */
private const val HEATMAP_HEIGHT = 216f

/** The text/spacing scale for the habits list widget. */
fun habitListScale(
    width: Float,
    height: Float,
): Float = minOf(width / LIST_WIDTH, height / LIST_HEIGHT).coerceIn(MIN_SCALE, MAX_SCALE)

/** The text/spacing scale for the heatmap widget. */
fun habitHeatmapScale(
    width: Float,
    height: Float,
): Float = minOf(width / HEATMAP_WIDTH, height / HEATMAP_HEIGHT).coerceIn(MIN_SCALE, MAX_SCALE)
