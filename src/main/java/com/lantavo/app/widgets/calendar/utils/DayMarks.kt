package com.lantavo.app.widgets.calendar.utils

/**
 * View model for one day cell: holiday flags, whether the day shows an
 * event mark, and the number of Shamsi events.
 */
data class DayMarks(
  val isHoliday: Boolean,
  val isHolidayEvent: Boolean,
  val hasEvent: Boolean,
  val eventCount: Int
)
