package com.lantavo.app.widgets.habits.utils

/**
 * A cached snapshot of the parsed habits and their day calendars.
 */
data class CachedHabits(
    val habits: List<Habit>,
    /** Day values, keyed by habit, then by date. */
    val calendars: Map<String, Map<String, HabitDay>>,
)
