package com.lantavo.app.widgets.mood.utils

/** Text and mascot sizes of the mood board. */
data class MoodHeroMetrics(
	val number: Float,
	val label: Float,
	val sub: Float,
	val pill: Float,
	val mascot: Float,
	val padding: Float,
)
