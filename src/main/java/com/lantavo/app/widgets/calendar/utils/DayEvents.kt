package com.lantavo.app.widgets.calendar.utils

/**
 * The day's events bucketed by their authoring calendar — each list holds
 * only events that landed on THIS JDN in that calendar (annual, exact date).
 */
data class DayEvents(
  val shamsi: List<CalendarEvent>,
  val gregorian: List<CalendarEvent>,
  val hijri: List<CalendarEvent>
) {
  /** All events, holidays first. */
  val all: List<CalendarEvent> get() = (shamsi + hijri + gregorian).sortedByDescending { it.isHoliday }
}
