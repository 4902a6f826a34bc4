/*
 * Counts consecutive logged days back from today, or from yesterday if today is unlogged.
 */
package com.lantavo.app.widgets.mood.utils

import com.lantavo.app.widgets.core.MoodLog

fun moodStreak(log: MoodLog, today: Int): Int {
	val anchor = if (log.on(today) != null) {
		today
	} else {
		today - 1
	}
	var streak = 0
	while (log.on(anchor - streak) != null) {
		streak++
	}
	return streak
}
