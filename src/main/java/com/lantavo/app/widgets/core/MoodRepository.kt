package com.lantavo.app.widgets.core

import android.content.Context
import com.lantavo.app.network.LantavoApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Lantavo's copy of the user's mood log, backed by the API and cached in a
 * local file.
 *
 * Access is serialized with a coroutine [Mutex] so the file write and the
 * in-memory [data] always move in lockstep.
 */
class MoodRepository private constructor(context: Context) {

    private val api = LantavoApi(context)
    private val file = File(context.filesDir, FILE)
    private val mutex = Mutex()
    private val state = MutableStateFlow(MoodLog.EMPTY)

    /** The currently rendered mood log. */
    val data: StateFlow<MoodLog> = state.asStateFlow()

    private var loaded = false

    /** Counts the saves stored, so a refresh can tell that one landed while its request was out. */
    private var saves = 0

    /** Initializes the repository (cache hydration). */
    suspend fun load() = locked { }

    /**
     * Fetches the API's mood log for `from..to` (Julian day numbers) and
     * caches it in place of that range, unless a save landed while the request
     * was out: the reply may predate it, so the cache is left as it is. Returns
     * `false` (cache left untouched) when the reply is not successful or cannot
     * be parsed.
     */
    suspend fun refresh(from: Int, to: Int): Boolean {
        val startIso = isoDate(from)
        val endIso = isoDate(to)
        // The request runs outside the lock so a slow reply never blocks other calls; the merge
        // below then reads state afresh under the lock.
        val seen = locked { saves }
        val body = api.get("/users/@me/moods?start=$startIso&end=$endIso").okBody
            ?: return false
        val fetched = MoodLog.parse(body) ?: return false
        locked { if (saves == seen) store(state.value.replacing(startIso, endIso, fetched)) }
        return true
    }

    /**
     * Saves [mood] for [jdn] to the API and caches the confirmed value.
     * `null` means the API gave no successful reply.
     *
     * A `REMOVED` change clears the cached day.
     */
    suspend fun save(jdn: Int, mood: Mood): MoodChange? {
        val iso = isoDate(jdn)
        val body = JSONObject().put("mood", mood.value).put("date", iso)
        val reply = api.put("/users/@me/moods", body).okBody ?: return null
        val change = MoodChange.from(reply)
        locked {
            saves++
            store(
                if (change == MoodChange.REMOVED) state.value.without(iso)
                else state.value.with(iso, mood)
            )
        }
        return change
    }

    /**
     * Paints [mood] for [jdn] into the live state without touching the server
     * or the disk cache; `null` clears the day.
     */
    suspend fun show(jdn: Int, mood: Mood?) = locked {
        val iso = isoDate(jdn)
        // Shown days are not written to the file here, but the next store persists them along with
        // the rest of state.
        state.value = mood?.let { state.value.with(iso, it) } ?: state.value.without(iso)
    }

    /** Empties the cache and the live state. */
    suspend fun clear() = locked {
        file.delete()
        state.value = MoodLog.EMPTY
    }

    /**
     * The file is written before state changes, so a write that throws leaves the live state as it
     * was.
     */
    private fun store(moods: MoodLog) {
        file.writeAtomically(moods.toJson())
        state.value = moods
    }

    /**
     * Every operation runs on the IO dispatcher and first fills state from the file once, which is
     * why load() needs an empty block.
     */
    private suspend fun <T> locked(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!loaded) {
                state.value = file.readOrNull()?.let { MoodLog.parse(it) } ?: MoodLog.EMPTY
                loaded = true
            }
            block()
        }
    }

    companion object {
        private const val FILE = "calendar-moods.json"

        @Volatile
        private var instance: MoodRepository? = null

        fun get(context: Context): MoodRepository = instance ?: synchronized(this) {
            // applicationContext avoids holding an Activity; the second null check under the lock
            // keeps a single instance when threads race.
            instance ?: MoodRepository(context.applicationContext).also { instance = it }
        }
    }
}
