package com.lantavo.app.widgets.mood

import androidx.compose.runtime.Composable
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.LocalState
import com.lantavo.app.widgets.mood.utils.MoodPeriod

/**
 * The period the widget is showing, persisted in each placed widget's own preferences.
 */
object MoodPeriodState {

    /**
     * Placed widgets store their period under this name, so renaming it loses every saved choice.
     */
    private val PERIOD = stringPreferencesKey("moodPeriod")

    /** Store [period] on [preferences]. */
    fun write(preferences: MutablePreferences, period: MoodPeriod) {
        preferences[PERIOD] = period.key
    }

    /** Read the period out of [preferences]. */
    fun period(preferences: Preferences): MoodPeriod =
        MoodPeriod.of(preferences[PERIOD])

    /** The current period, read from the state provided by the widget's [androidx.glance.GlanceStateDefinition]. */
    @Composable
    fun currentPeriod(): MoodPeriod {
        // Throws ClassCastException unless the widget's state definition supplies Preferences.
        val state = LocalState.current as Preferences
        return period(state)
    }
}
