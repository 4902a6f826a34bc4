package com.lantavo.app.widgets.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A mood log keyed by the Gregorian date `yyyy-MM-dd`. Parsing accepts a
 * bare array or an object holding it under `moods`, `data` or `data.moods`.
 */
data class MoodLog(val byDate: Map<String, Mood>) {
    /**
     * Keys must be exact zero-padded yyyy-MM-dd strings.
     */
    fun on(jdn: Int): Mood? = byDate[isoDate(jdn)]

    /** A copy with one day's mood set. */
    fun with(date: String, mood: Mood): MoodLog =
        MoodLog(byDate + (date to mood))

    /** A copy with one day's mood cleared. */
    fun without(date: String): MoodLog = MoodLog(byDate - date)

    /**
     * A copy with every date in [start, end] taken from [fetched] and every
     * other date kept, so a day cleared within the range disappears.
     */
    fun replacing(start: String, end: String, fetched: MoodLog): MoodLog {
        // Zero-padded yyyy-MM-dd strings sort lexicographically in date order, so string
        // comparison is date comparison.
        val kept = byDate.filterKeys { it < start || it > end }
        // Fetched dates outside the range are ignored.
        val fresh = fetched.byDate.filterKeys { it in start..end }
        return MoodLog(kept + fresh)
    }

    /** Serialises to `{ moods: [...] }`, sorted by date. */
    fun toJson(): String {
        val array = JSONArray()
        // For the same reason, the sorted map yields chronological order.
        for ((date, mood) in byDate.toSortedMap()) {
            array.put(JSONObject().put("date", date).put("mood", mood.value))
        }
        return JSONObject().put("moods", array).toString()
    }

    companion object {
        /**
         * The pattern is anchored only at the start, so a trailing time part is allowed and cut
         * off.
         */
        private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}")

        val EMPTY = MoodLog(emptyMap())

        /** null when the body is malformed; invalid dates or moods are
         *  dropped one by one. */
        fun parse(json: String): MoodLog? {
            val token = try {
                JSONTokener(json).nextValue()
            } catch (_: JSONException) {
                return null
            }
            // Well-formed JSON without an accepted envelope gives null, not EMPTY.
            val moods = moodEntries(token) ?: return null
            val map = mutableMapOf<String, Mood>()
            for (i in 0 until moods.length()) {
                // Entries that are not objects are skipped.
                val item = moods.optJSONObject(i) ?: continue
                // Keep only the date portion of a date or datetime string.
                val date = DATE.find(item.optString("date"))
                    ?.value ?: continue
                val mood = Mood.of(item.optString("mood")) ?: continue
                // When a date repeats, the later entry wins.
                map[date] = mood
            }
            return MoodLog(map)
        }

        /** The mood array under any accepted envelope, or null. */
        private fun moodEntries(root: Any?): JSONArray? {
            if (root is JSONArray) return root
            if (root is JSONObject) {
                root.optJSONArray("moods")?.let { return it }
                // When data is an object, this returns null and the lookup falls through to
                // data.moods.
                root.optJSONArray("data")?.let { return it }
                root.optJSONObject("data")?.optJSONArray("moods")?.let {
                    return it
                }
            }
            return null
        }
    }
}
