package com.lantavo.app.widgets.habits.utils

/** One day in a week row. */
data class HabitWeekDay(
    val jdn: Int,
    val value: Int,
    val isDone: Boolean,
    val isToday: Boolean,
    val isFuture: Boolean,
) {
    /** For the week row: how much of [target] this day carries, 0..1. */
    fun share(target: Int) = (value.toFloat() / target.coerceAtLeast(1)).coerceIn(0f, 1f)
}
