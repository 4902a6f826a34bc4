package com.lantavo.app.widgets.habits.utils

import org.json.JSONObject

/** A day's progress as JSON. */
internal fun HabitDay.toJson(): JSONObject =
    JSONObject().put("date", date).put("value", value).put("isDone", isDone)

/** The `YYYY-MM-DD` part of an ISO timestamp — the calendar asks keyed by day only. */
fun dayKey(date: String): String = date.take(10)

/**
 * Pins down which day "today" is.
 *
 * Returns this card unchanged when it already means today. A card with no date yet gets
 * [todayKey] as its date; otherwise today starts empty and the old day moves into the
 * history.
 */
fun Habit.on(todayKey: String): Habit {
    val shown = today.date
    // The comparison is exact. When the day moves on, any history entry for the old date is
    // replaced, so that date is not listed twice.
    return when {
        shown == todayKey -> this
        // An undated day never enters the history; it keeps its value and just takes today's key.
        shown == "" -> copy(today = today.copy(date = todayKey))
        else -> copy(
            today = HabitDay(todayKey),
            history = history.filterNot { it.date == today.date } + today,
        )
    }
}
