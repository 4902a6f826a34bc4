package com.lantavo.app.widgets.calendar.utils

/**
 * One annual event: a title on a month/day of the calendar whose list holds it
 * (see [CalendarEvents]), optionally marked as a holiday.
 */
data class CalendarEvent(
  val title: String,
  val month: Int,
  val day: Int,
  val isHoliday: Boolean,
  /** Optional icon; null when the row has none or a blank one. */
  val icon: String?
)
