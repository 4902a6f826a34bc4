package com.lantavo.app.widgets.mood.utils

import com.lantavo.app.widgets.core.Mood
import com.lantavo.app.widgets.core.MoodLog

/** What the home screen shows for the mood box. */
sealed interface MoodHeroState {
	/** The log has not been loaded yet. */
	data object Loading : MoodHeroState

	/** Loading the log failed. */
	data object Failed : MoodHeroState

	/** No streak and nothing logged in the period. */
	data object None : MoodHeroState

	/** [streak] counts consecutive logged days; an unlogged today does not break it. */
	data class Loaded(
		val streak: Int,
		val top: Mood?,
		val logged: Int,
		val total: Int,
		val mascot: Mascot,
		val offline: Boolean,
	) : MoodHeroState
}

const val STREAK_WINDOW_DAYS = 60

fun moodHeroState(
	log: MoodLog,
	loaded: Boolean,
	failed: Boolean,
	offline: Boolean,
	period: MoodPeriod,
	today: Int,
): MoodHeroState {
	// Failed shows only while nothing is loaded; a loaded log still shows its data.
	if (!loaded) {
		if (failed) {
			return MoodHeroState.Failed
		}
		return MoodHeroState.Loading
	}
	val streak = moodStreak(log, today)
	val start = periodStart(period, today)
	val logged = loggedDays(log, start, today)
	if (streak == 0 && logged == 0) {
		return MoodHeroState.None
	}
	val top = mostFrequentMood(log, start, today)
	// Total includes today: start 1, today 10 gives 10 days.
	return MoodHeroState.Loaded(
		streak = streak,
		top = top,
		logged = logged,
		total = today - start + 1,
		mascot = mascotFor(streak, top),
		offline = offline,
	)
}
