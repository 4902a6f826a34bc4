package com.lantavo.app.widgets.habits.utils

import org.json.JSONArray
import org.json.JSONObject

data class Habit(
    val id: String,
    val title: String,
    val emoji: String? = null,
    val color: String? = null,
    val target: Int = 1,
    val comparison: HabitComparison = HabitComparison.AT_LEAST,
    val unit: HabitUnit? = HabitUnit.TIMES,
    val customUnit: String? = null,
    val frequency: HabitFrequency = HabitFrequency.DAILY,
    val frequencyCount: Int = 1,
    val today: HabitDay = HabitDay("", 0, false),
    val history: List<HabitDay> = emptyList(),
    val periodDone: Int = 0,
    val periodRequired: Int = 0,
) {
    /** The target, but never less than 1. */
    val goal: Int get() = target.coerceAtLeast(1)

    /**
     * Null values for emoji, color, unit and customUnit make org.json drop the key rather than
     * write a JSON null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("emoji", emoji)
        put("color", color)
        put("target", target)
        put("comparison", comparison.name)
        put("unit", unit?.name)
        put("customUnit", customUnit)
        put("frequency", frequency.name)
        put("frequencyCount", frequencyCount)
        put("today", today.toJson())
        put("history", JSONArray().apply { history.forEach { put(it.toJson()) } })
        // Period progress is written as a nested object, not as top-level fields.
        put(
            "progressThisPeriod",
            JSONObject().put("done", periodDone).put("required", periodRequired),
        )
    }
}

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
