/*
 * A process-wide singleton that merges the shared mood log with this repository's own sync status
 * into one StateFlow of MoodHeroData. refresh fetches a window of days and sets the flags from the
 * result, and reset clears them. The combined flow runs eagerly on a background scope for as long
 * as the singleton lives.
 */
package com.lantavo.app.widgets.mood.data

import android.content.Context
import com.lantavo.app.widgets.core.MoodRepository
import com.lantavo.app.widgets.mood.utils.STREAK_WINDOW_DAYS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class MoodHeroRepository private constructor(context: Context) {

    private val moods = MoodRepository.get(context)
    private val flags = MutableStateFlow(SyncFlags())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * loaded is true once a refresh has succeeded or once the log already holds entries, so cached
     * data shows before any sync.
     */
    val data: StateFlow<MoodHeroData> = combine(moods.data, flags) { log, flags ->
        MoodHeroData(
            log = log,
            loaded = flags.synced || log.byDate.isNotEmpty(),
            failed = flags.failed,
            offline = flags.offline
        )
    }.stateIn(scope, SharingStarted.Eagerly, MoodHeroData())

    suspend fun load() {
        moods.load()
    }

    suspend fun refresh(today: Int): Boolean {
        // Requests today - STREAK_WINDOW_DAYS through today, e.g. 140 to 200 when today is 200.
        val success = moods.refresh(today - STREAK_WINDOW_DAYS, today)
        // hasData is read before the flags are replaced, so a failed first refresh on an empty log
        // reports failed rather than offline.
        val hasData = flags.value.synced || moods.data.value.byDate.isNotEmpty()
        flags.value = if (success) {
            SyncFlags(synced = true)
        } else {
            // With data already present a failed refresh counts as offline, otherwise as failed
            SyncFlags(synced = flags.value.synced, failed = !hasData, offline = hasData)
        }
        return success
    }

    /**
     * Clears the sync status, so loaded again depends only on whether the log has entries.
     */
    fun reset() {
        flags.value = SyncFlags()
    }

    companion object {
        @Volatile
        private var instance: MoodHeroRepository? = null

        fun get(context: Context): MoodHeroRepository =
            instance ?: synchronized(this) {
                instance ?: MoodHeroRepository(context.applicationContext).also {
                    instance = it
                }
            }
    }
}
