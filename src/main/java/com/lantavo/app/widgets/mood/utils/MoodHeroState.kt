package com.lantavo.app.widgets.mood.utils

import com.lantavo.app.widgets.core.Mood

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
