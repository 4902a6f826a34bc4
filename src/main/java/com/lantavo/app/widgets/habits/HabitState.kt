package com.lantavo.app.widgets.habits

import androidx.compose.runtime.Composable
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.LocalState

/** Per-instance configuration for the habit widgets (which habit a tile shows). */
object HabitState {

    /**
     * Renaming this key makes every placed instance read back as unconfigured.
     */
    private val HABIT_ID = stringPreferencesKey("habitId")

    /** Stores the chosen habit [id] on a widget instance. */
    fun write(preferences: MutablePreferences, id: String) {
        // A blank id is stored as given, but id() reads it back as null, so the tile stays
        // unconfigured.
        preferences[HABIT_ID] = id
    }

    /** The configured habit id, or null while this instance is still unconfigured. */
    fun id(preferences: Preferences): String? = preferences[HABIT_ID]?.takeIf { it.isNotBlank() }

    /** The current widget instance's configured habit id, in a Glance composition. */
    @Composable
    fun currentId(): String? = id(LocalState.current as Preferences)
}
