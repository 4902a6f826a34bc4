package com.lantavo.app.widgets.habits.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the habits backend's reply.
 *
 * Only `id` and `title` are required, and a habit missing either is dropped; every other
 * field falls back to a default.
 *
 * Every parser returns null on garbage instead of throwing.
 */
object HabitReplies {

    /** Accepts a bare array, `data.items`, `items` or `data`. */
    fun list(json: String): List<Habit>? {
        val root = parse(json) ?: return null
        // Order matters here. A `data` object without `items` falls through to the root's `items`,
        // then to `data` as an array. A string or number root gives null.
        val items = when (root) {
            is JSONArray -> root
            is JSONObject -> root.optJSONObject("data")?.optJSONArray("items")
                ?: root.optJSONArray("items")
                ?: root.optJSONArray("data")
                ?: return null
            else -> return null
        }
        return habits(items)
    }

    /** `calendarData`, under `data` or at the root: months, each keyed by date. */
    fun calendar(json: String): Map<String, HabitDay>? {
        // A bare array is not a calendar and gives null.
        val root = parse(json) as? JSONObject ?: return null
        // When `data` is an object, the root is not searched, even if `data` lacks `calendarData`.
        val months = (root.optJSONObject("data") ?: root).optJSONObject("calendarData") ?: return null
        return months.calendar()
    }

    /** The readable habits, the first of each id kept. */
    fun habits(entries: JSONArray): List<Habit> =
        (0 until entries.length())
            .mapNotNull { habit(entries.optJSONObject(it)) }
            .distinctBy { it.id }

    fun habit(entry: JSONObject?): Habit? {
        if (entry == null) return null
        val id = entry.text("id").ifBlank { return null }
        // A whitespace-only title drops the habit. The id is kept untrimmed.
        val title = entry.text("title").trim().ifEmpty { return null }
        val progress = entry.optJSONObject("progressThisPeriod")
        val history = entry.optJSONArray("history")

        // The target defaults to 1 but is not clamped. Missing progress reads 0/0. A missing
        // `today` becomes an undated day, which Habit.on later dates.
        return Habit(
            id = id,
            title = title,
            emoji = entry.text("emoji").ifBlank { null },
            color = entry.text("color").ifBlank { null },
            target = entry.optInt("target", 1),
            comparison = HabitComparison.of(entry.text("comparison")),
            unit = HabitUnit.of(entry.text("unit")),
            customUnit = entry.text("customUnit").ifBlank { null },
            frequency = HabitFrequency.of(entry.text("frequency")),
            frequencyCount = entry.optInt("frequencyCount", 1).coerceAtLeast(1),
            today = entry.optJSONObject("today").day() ?: HabitDay(""),
            history = history?.let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it).day() }
            } ?: emptyList(),
            periodDone = progress?.optInt("done") ?: 0,
            periodRequired = progress?.optInt("required") ?: 0,
        )
    }

    /** Every day of every month, keyed by its `YYYY-MM-DD` part. */
    private fun JSONObject.calendar(): Map<String, HabitDay> {
        val days = mutableMapOf<String, HabitDay>()
        for (month in keys()) {
            val entries = optJSONObject(month) ?: continue
            for (date in entries.keys()) {
                val day = entries.optJSONObject(date) ?: continue
                // When two entries share a day key, the one read last wins.
                days[dayKey(date)] = HabitDay(
                    date = dayKey(date),
                    value = day.optInt("value", 0),
                    isDone = day.optBoolean("isDone", false),
                )
            }
        }
        return days
    }

    /** `{"date": "ISO", "value": number, "isDone": boolean}` → [HabitDay]. */
    private fun JSONObject?.day(): HabitDay? {
        // A day without a date gets an empty date.
        if (this == null) return null
        return HabitDay(
            date = dayKey(text("date")),
            value = optInt("value", 0),
            isDone = optBoolean("isDone", false),
        )
    }

    /** Null when the text is not JSON. */
    private fun parse(json: String): Any? = try {
        JSONTokener(json).nextValue()
    } catch (_: JSONException) {
        null
    }

    /** `optString` returns the literal "null" for a null value — never want that in a card. */
    private fun JSONObject.text(name: String): String =
        if (isNull(name)) "" else optString(name)
}
