package com.lantavo.app.widgets.calendar.utils

import com.lantavo.app.widgets.core.Jalaali

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The three calendars' event lists (shamsi, gregorian, hijri), with a
 * forgiving parser.
 * Malformed JSON as a whole yields [EMPTY]; single unusable rows are skipped.
 */
data class CalendarEvents(
  val shamsi: List<CalendarEvent>,
  val gregorian: List<CalendarEvent>,
  val hijri: List<CalendarEvent>
) {
  /** All three calendars walked for [jdn]. */
  fun on(jdn: Int) = DayEvents(
    shamsi = shamsi.filter { it.month == Jalaali.fromJdn(jdn).month && it.day == Jalaali.fromJdn(jdn).day },
    gregorian = gregorian.filter { it.month == Jalaali.gregorianFromJdn(jdn).month && it.day == Jalaali.gregorianFromJdn(jdn).day },
    hijri = IranianHijri.fromJdn(jdn)?.let { h -> hijri.filter { it.month == h.month && it.day == h.day } }.orEmpty()
  )

  /**
   * At most [limit] events across [fromJdn, fromJdn+days), in date order.
   * Each match carries the JDN it fell on.
   * Sequence-chained so `take(limit)` stops the walk once enough matches
   * are found.
   */
  fun upcoming(fromJdn: Int, days: Int, limit: Int): List<Pair<Int, CalendarEvent>> =
    (fromJdn until fromJdn + days).asSequence()
      .flatMap { jdn -> on(jdn).all.asSequence().map { jdn to it } }
      .take(limit)
      .toList()

  companion object {
    val EMPTY = CalendarEvents(emptyList(), emptyList(), emptyList())

    /** @param json object with keys `shamsiEvents`/`gregorianEvents`/`hijriEvents`. */
    fun parse(json: String): CalendarEvents = try {
      // JSONObject throws JSONException on malformed text or a non-object top level; the catch
      // below turns that into EMPTY.
      val root = JSONObject(json)
      CalendarEvents(
        parseList(root.optJSONArray("shamsiEvents")),
        parseList(root.optJSONArray("gregorianEvents")),
        parseList(root.optJSONArray("hijriEvents"))
      )
    } catch (_: JSONException) {
      EMPTY
    }

    private fun parseList(array: JSONArray?): List<CalendarEvent> {
      // A missing or non-array key empties only that calendar's list.
      if (array == null) return emptyList()
      return buildList {
        for (i in 0 until array.length()) {
          // Non-object and unusable rows are skipped one by one, so a bad row never drops the
          // whole list.
          array.optJSONObject(i)?.parseEvent()?.let(::add)
        }
      }
    }

    /** Null when the row is unusable (blank title or out-of-range date). */
    private fun JSONObject.parseEvent(): CalendarEvent? {
      // Trimmed so a whitespace-only title counts as blank and the row is rejected.
      val title = optString("title").trim()
      // A missing month or day defaults to 0, which fails the range check below.
      val month = optInt("month", 0)
      val day = optInt("day", 0)
      if (title.isEmpty() || month !in 1..12 || day !in 1..31) return null
      // isNull is checked first because optString turns a JSON null into the text "null".
      return CalendarEvent(
        title = title,
        month = month,
        day = day,
        isHoliday = optBoolean("isHoliday", false),
        icon = if (isNull("icon")) null else optString("icon").takeIf { it.isNotBlank() }
      )
    }
  }
}
