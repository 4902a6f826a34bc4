package com.lantavo.app.widgets.calendar.data

import android.content.Context
import com.lantavo.app.network.LantavoApi
import com.lantavo.app.widgets.calendar.utils.CalendarEvents
import com.lantavo.app.widgets.core.readOrNull
import com.lantavo.app.widgets.core.writeAtomically
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Calendar widget state: the events. fetch → disk → state.
 */
class CalendarRepository private constructor(context: Context) {
    private val api = LantavoApi(context)
    private val eventsFile = File(context.filesDir, EVENTS_FILE)
    private val mutex = Mutex()
    private val state = MutableStateFlow(CalendarEvents.EMPTY)
    /** Current events; loaded from the disk cache on first locked access. */
    val events: StateFlow<CalendarEvents> = state.asStateFlow()

    private var loaded = false

    /**
     * Checks the file, not state; it may be true before any load.
     */
    fun hasEvents(): Boolean = eventsFile.exists()

    /**
     * Empty block: only forces the one-time disk load into state.
     */
    suspend fun load() = locked { }

    /** Fetch events from the API. Returns true if fresh data arrived. */
    suspend fun refreshEvents(): Boolean {
        val body = api.get("/date/events").okBody ?: return false
        // Never persist an unusable body: a bad response must not overwrite
        // good cached events.
        val parsed = CalendarEvents.parse(body)
        if (parsed == CalendarEvents.EMPTY) return false
        // Going through locked runs the first disk load before this write, so that load cannot
        // later replace the fresh events.
        locked {
            eventsFile.writeAtomically(body)
            state.value = parsed
        }
        return true
    }

    // Runs block on IO under the mutex, loading the disk cache first if not yet done.
    private suspend fun <T> locked(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!loaded) {
                state.value = eventsFile.readOrNull()?.let(CalendarEvents::parse)
                    ?: CalendarEvents.EMPTY
                // Set even when the file is missing or unreadable, so the read is not retried.
                loaded = true
            }
            block()
        }
    }

    companion object {
        private const val EVENTS_FILE = "calendar-events.json"
        @Volatile private var instance: CalendarRepository? = null
        fun get(context: Context): CalendarRepository =
            instance ?: synchronized(this) {
                // Application context keeps the singleton from holding an Activity alive.
                instance ?: CalendarRepository(context.applicationContext).also { instance = it }
            }
    }
}
