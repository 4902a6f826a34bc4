package com.lantavo.app.session

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide source of the current auth [Session], shared by [SessionPlugin] (the
 * web→native bridge) and the widgets.
 *
 * The session is persisted in private [SharedPreferences] and mirrored in a
 * [StateFlow] for reactive consumers.
 */
object SessionStore {
    private const val PREFERENCES = "lantavo-session"
    private const val ACCESS_TOKEN = "accessToken"
    private const val REFRESH_TOKEN = "refreshToken"

    /**
     * This stays null until load seeds it, so read it only through changes or current.
     */
    private val state = MutableStateFlow<Session?>(null)

    /** Reactive view of the current session (null = signed out). */
    fun changes(context: Context): StateFlow<Session?> {
        load(context)
        return state.asStateFlow()
    }

    /** The current session, or null if signed out. */
    fun current(context: Context): Session? {
        load(context)
        return state.value
    }

    /** Persists [session] as the current session (preferences + the in-memory mirror). */
    @Synchronized
    fun save(context: Context, session: Session) {
        // apply writes to disk asynchronously. The in-memory mirror is updated at once, and a null
        // refreshToken removes its key.
        preferences(context).edit()
            .putString(ACCESS_TOKEN, session.accessToken)
            .putString(REFRESH_TOKEN, session.refreshToken)
            .apply()
        state.value = session
        // Marking the session loaded stops a later load from re-reading the preferences over this
        // value.
        loaded = true
    }

    /** Removes the session (sign-out). */
    @Synchronized
    fun clear(context: Context) {
        preferences(context).edit().clear().apply()
        state.value = null
        loaded = true
    }

    // Lazily seed the in-memory mirror from the preferences exactly once.
    @Volatile
    private var loaded = false

    @Synchronized
    private fun load(context: Context) {
        // load, save and clear share one lock, so a first load cannot overwrite a concurrent save
        // or clear.
        if (loaded) return
        val prefs = preferences(context)
        // A missing or blank stored token means signed out.
        state.value = prefs.getString(ACCESS_TOKEN, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { Session(it, prefs.getString(REFRESH_TOKEN, null)) }
        loaded = true
    }

    /**
     * The application context makes every caller's Context resolve to the same preferences file.
     */
    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
