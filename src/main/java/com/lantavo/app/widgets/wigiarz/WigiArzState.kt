package com.lantavo.app.widgets.wigiarz

import androidx.compose.runtime.Composable
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.currentState

/**
 * Per-widget state (stored by Glance's DataStore, scoped to this one widget
 * instance): which currency code a "single" wigiarz widget is showing. One
 * source of truth for the preference key, the reader inside a composable
 * ([currentCode], via Glance's current state), and the writer.
 */
object WigiArzState {
    /**
     * Renaming this key orphans the codes already stored for placed widgets.
     */
    private val CODE = stringPreferencesKey("currencyCode")

    /** Null when no code is stored for this widget instance or it is blank. */
    fun code(prefs: Preferences): String? = prefs[CODE]?.takeIf { it.isNotBlank() }

    /**
     * Stores the code unchecked; a blank one later reads back as null.
     */
    fun writeCode(prefs: MutablePreferences, code: String) {
        prefs[CODE] = code
    }

    @Composable
    fun currentCode(): String? {
        // Only valid inside a Glance composition for this widget.
        val prefs = currentState<Preferences>()
        return code(prefs)
    }
}
