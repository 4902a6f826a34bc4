package com.lantavo.app.widgets.mood.utils

/** Size of the board at scale 1. */
private const val BOARD_WIDTH = 168f

private const val BOARD_HEIGHT = 192f

private const val MIN_SCALE = 0.6f

private const val MAX_SCALE = 1.6f

/** Width at which the board switches to the wide layout. */
private const val WIDE_FROM = 260f

/** Scale that fits the board into [width] × [height], kept within [MIN_SCALE]..[MAX_SCALE]. */
fun moodHeroScale(width: Float, height: Float): Float {
	// The tighter side wins, so the board fits both ways: 336 × 192 gives min(2.0, 1.0) = 1.0.
	val scale = minOf(width / BOARD_WIDTH, height / BOARD_HEIGHT)
	// An 84 × 192 box gives 0.5, which is raised to 0.6.
	return scale.coerceIn(MIN_SCALE, MAX_SCALE)
}

/** Scale the chosen layout's sizes together, so the board stays proportioned on every size. */
fun moodHeroMetrics(wide: Boolean, scale: Float): MoodHeroMetrics {
	val raw = if (wide) {
		MoodHeroMetrics(64f, 12f, 13f, 12f, 122f, 20f)
	} else {
		MoodHeroMetrics(46f, 10f, 11f, 10f, 92f, 14f)
	}
	return MoodHeroMetrics(
		number = raw.number * scale,
		label = raw.label * scale,
		sub = raw.sub * scale,
		pill = raw.pill * scale,
		mascot = raw.mascot * scale,
		padding = raw.padding * scale,
	)
}

fun isWide(width: Float): Boolean = width >= WIDE_FROM
