/*
 * Mood log plus load, failure and offline status; the defaults mean nothing has loaded yet.
 */
package com.lantavo.app.widgets.mood.data

import com.lantavo.app.widgets.core.MoodLog

data class MoodHeroData(
    val log: MoodLog = MoodLog.EMPTY,
    val loaded: Boolean = false,
    val failed: Boolean = false,
    val offline: Boolean = false
)
