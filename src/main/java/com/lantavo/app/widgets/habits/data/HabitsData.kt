package com.lantavo.app.widgets.habits.data

import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.utils.HabitDay
import com.lantavo.app.widgets.habits.utils.on

/**
 * Everything the habits surfaces render, as one immutable snapshot.
 */
data class HabitsData(
    /** null until the first load has landed; lets a surface tell loading apart from empty. */
    val habits: List<Habit>? = null,
    val calendars: Map<String, Map<String, HabitDay>> = emptyMap(),
    /** the last load failed — so a surface stops waiting instead of spinning. */
    val failed: Boolean = false,
    val offline: Boolean = false,
) {
    /** Projects the snapshot onto what the list surfaces draw, against the given [todayKey]. */
    fun state(todayKey: String): HabitListState {
        val loaded = habits
        // Order matters: a snapshot with habits is Loaded even when failed is set, so a failed
        // reload keeps the last list on screen.
        return when {
            loaded != null -> HabitListState.Loaded(loaded.map { it.on(todayKey) })
            // Failed is reached only when no habits have ever landed.
            failed         -> HabitListState.Failed
            else           -> HabitListState.Loading
        }
    }

    /** The first habit with the given [id], or null. */
    fun find(id: String): Habit? = habits?.firstOrNull { it.id == id }

    /** A habit's full day map, or empty. */
    fun calendarOf(id: String): Map<String, HabitDay> = calendars[id] ?: emptyMap()
}
