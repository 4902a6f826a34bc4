package com.lantavo.app.widgets.mood.utils

/** The two views the mood box can show. */
enum class MoodPeriod(val key: String) {
	MONTH("month"),
	WEEK("week"),
	;

	/**
	 * Keys match exactly, so "Week" also falls back to MONTH.
	 */
	companion object {
		// Missing or unknown → MONTH.
		fun of(key: String?) = MoodPeriod.entries.find { it.key == key } ?: MONTH
	}
}
