package com.lantavo.app.widgets.habits.data

import android.content.Context
import com.lantavo.app.network.LantavoApi
import com.lantavo.app.network.WriteResult
import com.lantavo.app.network.write
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.isoDate
import com.lantavo.app.widgets.core.readOrNull
import com.lantavo.app.widgets.core.writeAtomically
import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.utils.HabitReplies
import com.lantavo.app.widgets.habits.utils.HabitsCache
import com.lantavo.app.widgets.habits.utils.isDoneToday
import com.lantavo.app.widgets.habits.utils.on
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * The habits store, cached on disk.
 *
 * A logged tap lands in [state] at once and is kept in a pending tally until
 * the server has it. The same pending tally seeds any refresh, so a late reply
 * can't wipe the tap out.
 */
class HabitsRepository private constructor(context: Context) {
    private val context = context.applicationContext
    private val api = LantavoApi(context)
    private val file = File(context.filesDir, FILE)

    private val mutex = Mutex()
    private val state = MutableStateFlow(HabitsData())
    val data: StateFlow<HabitsData> = state.asStateFlow()

    private val pendingSteps = mutableMapOf<Pair<String, String>, Int>()

    private var loaded = false

    /**
     * Every read or write of state and pendingSteps goes through here, on the IO dispatcher. The
     * first caller reads the disk cache while holding the lock, so no call sees the empty initial
     * state once loading has begun. block isn't suspending, so it can't suspend while holding the
     * mutex.
     */
    private suspend fun <T> locked(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!loaded) {
                val disk = file.readOrNull()?.let(HabitsCache::decode)
                // A missing or undecodable file leaves habits null and calendars empty.
                state.value = HabitsData(disk?.habits, disk?.calendars.orEmpty())
                loaded = true
            }
            block()
        }
    }

    /** Fills the store from disk so cached habits show before any refresh. */
    suspend fun load() = locked { }

    suspend fun refresh(): Boolean {
        // The network read happens outside the lock so a slow reply doesn't hold up taps.
        val response = api.get("/widgets/habits?archived=false&limit=$PAGE_SIZE")
        val habits = response.okBody?.let(HabitReplies::list)
        locked {
            // If the session ended while the request was in flight, the reply is dropped so it is
            // neither shown nor cached.
            if (SessionStore.current(context) == null) return@locked
            val current = state.value
            if (habits == null) {
                // Keep what was already shown but surface that the store is out
                // of date.
                state.value = current.copy(
                    failed = current.habits == null,
                    offline = current.habits != null,
                )
                return@locked
            }
            // Taps the server may not have seen yet are added back onto the fresh rows.
            store(HabitsData(habits.map(::withPendingSteps), current.calendars))
        }
        return habits != null
    }

    /**
     * Fills in the day-by-day calendar for [ids]. One read per habit.
     */
    suspend fun refreshCalendars(ids: Set<String>) {
        val fetched = ids.mapNotNull { id ->
            api.get("/widgets/habits/$id").okBody?.let(HabitReplies::calendar)?.let { id to it }
        }.toMap()
        if (fetched.isEmpty()) return
        // Store under the latest state taken inside the lock so a concurrent
        // refresh's freshly-calculated rows are not rolled back to this
        // function's earlier copy.
        locked {
            if (SessionStore.current(context) == null) return@locked
            // Map plus replaces only the fetched ids. Calendars whose read failed keep their old
            // entry.
            store(state.value.copy(calendars = state.value.calendars + fetched))
        }
    }

    /**
     * Adds [amount] to today's progress right away and returns the date to
     * log it on — the caller delivers it through [sendLog].
     */
    suspend fun log(id: String, amount: Int): String = locked {
        // The date is fixed here so sendLog logs the tap on this day even if it's sent after
        // midnight.
        val date = todayKey()
        val key = id to date
        // Taps add up until sent. Taps of 1 and 2 leave a tally of 3, and sending the 1 leaves 2.
        pendingSteps[key] = (pendingSteps[key] ?: 0) + amount
        val current = state.value
        val habits = current.habits?.map { habit ->
            if (habit.id != id) habit else habit.on(date).withSteps(amount)
        }
        store(current.copy(habits = habits))
        date
    }

    /**
     * Sends one queued tap for [date]. The optimistic count is not rolled
     * back. The pending tally shrinks unless the write came back offline, so
     * an offline flush leaves it intact and a refresh can't snap the count
     * back down.
     */
    suspend fun sendLog(id: String, date: String, amount: Int): WriteResult {
        val result = logDay(id, date, amount)
        if (result != WriteResult.OFFLINE) {
            locked {
                val key = id to date
                val remaining = (pendingSteps[key] ?: 0) - amount
                if (remaining > 0) pendingSteps[key] = remaining else pendingSteps.remove(key)
            }
        }
        return result
    }

    private suspend fun logDay(id: String, date: String, amount: Int): WriteResult {
        val body = JSONObject().put("date", date).put("amount", amount)
        return api.put("/widgets/habits/$id/progress", body).write
    }

    suspend fun clear(): Unit = locked {
        pendingSteps.clear()
        file.delete()
        state.value = HabitsData()
    }

    /** Re-applies a tap that a refresh reply may have predated. */
    private fun withPendingSteps(habit: Habit): Habit {
        // The tally only matches while the row's today is the day the tap was logged.
        val pending = pendingSteps[habit.id to habit.today.date] ?: return habit
        return habit.withSteps(pending)
    }

    /** Adds [amount] to today's progress and re-checks whether today counts as done. */
    private fun Habit.withSteps(amount: Int): Habit {
        val day = today.copy(value = today.value + amount)
        val stepped = copy(today = day)
        // Once today is done it stays done. Added steps can only turn it on.
        return stepped.copy(today = day.copy(isDone = day.isDone || stepped.isDoneToday))
    }

    /** Publishes [data] and writes it to disk once habits are known. */
    private fun store(data: HabitsData) {
        state.value = data
        // Nothing is written while habits are null, so the disk cache only ever holds a known
        // list.
        data.habits?.let { file.writeAtomically(HabitsCache.encode(it, data.calendars)) }
    }

    private fun todayKey(): String = isoDate(CalendarClock.todayJdn())

    companion object {
        private const val FILE = "habits.json"
        private const val PAGE_SIZE = 50

        @Volatile private var instance: HabitsRepository? = null

        // Double-checked so that only one instance is built. Only the application context is held.
        fun get(context: Context): HabitsRepository = instance ?: synchronized(this) {
            instance ?: HabitsRepository(context.applicationContext).also { instance = it }
        }
    }
}
