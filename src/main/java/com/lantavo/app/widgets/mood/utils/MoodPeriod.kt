package com.lantavo.app.widgets.mood.utils

import com.lantavo.app.widgets.core.Jalaali
import com.lantavo.app.widgets.core.JalaliMonth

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

fun periodStart(period: MoodPeriod, today: Int): Int = when (period) {
	MoodPeriod.MONTH -> JalaliMonth.containing(today).firstDay
	// An offset of 0 makes today the week's first day.
	MoodPeriod.WEEK -> today - Jalaali.weekdayFromSaturday(today)
}
