/*
 * Turns the widget's habits and per-habit day calendars into one JSON string and back; decode
 * rebuilds what encode wrote, re-keying each calendar by its days' date fields.
 */
package com.lantavo.app.widgets.habits.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serialize and restore the compact widget snapshot.
 *
 * Schema: { "habits": [...], "calendars": { id: [HabitDay...] } }.
 */
object HabitsCache {

    /**
     * Inner calendar keys are not written; only the day values go out, in the map's iteration
     * order.
     */
    fun encode(habits: List<Habit>, calendars: Map<String, Map<String, HabitDay>>): String =
        JSONObject()
            .put("habits", JSONArray().apply { habits.forEach { put(it.toJson()) } })
            .put("calendars", JSONObject().apply {
                calendars.forEach { (id, days) -> put(id, days.toJson()) }
            })
            .toString()

    /**
     * Returns null for unparsable text or a missing or unreadable habits array, but a missing
     * calendars object just yields an empty map.
     */
    fun decode(json: String): CachedHabits? {
        val root = try { JSONObject(json) } catch (_: JSONException) { return null }

        val habits = root.optJSONArray("habits")
            ?.let(HabitReplies::habits)
            ?: return null

        val calendarsObj = root.optJSONObject("calendars")
        val calendars = calendarsObj?.keys()?.asSequence()?.associateWith { id ->
            calendarsObj.optJSONArray(id).days()
        } ?: emptyMap()

        return CachedHabits(habits, calendars)
    }

    // ── Array ─────────────────────────────────────────────────────────────────

    private fun Map<String, HabitDay>.toJson(): JSONArray = JSONArray().apply {
        for (day in values) {
            put(JSONObject()
                .put("date",   day.date)
                .put("value",  day.value)
                .put("isDone", day.isDone))
        }
    }

    /**
     * Non-object entries are skipped, value and isDone fall back to 0 and false, and a repeated
     * date keeps its last entry.
     */
    private fun JSONArray?.days(): Map<String, HabitDay> {
        if (this == null) return emptyMap()
        return buildList {
            for (i in 0 until length()) add(optJSONObject(i) ?: continue)
        }.associate { entry ->
            val date = entry.optString("date")
            date to HabitDay(
                date   = date,
                value  = entry.optInt("value", 0),
                isDone = entry.optBoolean("isDone", false),
            )
        }
    }

}
