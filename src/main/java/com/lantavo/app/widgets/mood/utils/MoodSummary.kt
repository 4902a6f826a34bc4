/*
 * Summarises the log over the inclusive day range from..today: how many days have an entry, and
 * which mood occurs most.
 */
package com.lantavo.app.widgets.mood.utils

import com.lantavo.app.widgets.core.Mood
import com.lantavo.app.widgets.core.MoodLog

// Ties go to the cheerier mood.
private val BETTER_FIRST = listOf(Mood.EXCITED, Mood.HAPPY, Mood.NORMAL, Mood.SAD)

fun mostFrequentMood(log: MoodLog, from: Int, today: Int): Mood? {
	val counts = (from..today)
		.mapNotNull { log.on(it) }
		.groupingBy { it }
		.eachCount()
	// No entries in the range, or from after today, returns null.
	val peak = counts.values.maxOrNull() ?: return null
	return BETTER_FIRST.first { counts[it] == peak }
}

fun loggedDays(log: MoodLog, from: Int, today: Int): Int = (from..today).count { log.on(it) != null }
