package com.lantavo.app.widgets.calendar.utils

import com.lantavo.app.widgets.core.Jalaali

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

/** Friday's index in [Jalaali.weekdayFromSaturday]. */
const val FRIDAY = 6

/**
 * Derive one cell view model from the JDN and the day's [DayEvents].
 * Holiday is Friday OR a Shamsi/Hijri event carrying `isHoliday`;
 * *has event* is any Shamsi event OR a Gregorian/Hijri event with an icon.
 */
fun dayMarks(jdn: Int, events: DayEvents): DayMarks {
  // Only Shamsi and Hijri events can mark a holiday; a Gregorian isHoliday flag is ignored here.
  val hasHoliday = (events.shamsi + events.hijri).any(CalendarEvent::isHoliday)
  // Friday is added only to isHoliday, so isHolidayEvent stays false on a plain Friday.
  return DayMarks(
    isHoliday = Jalaali.weekdayFromSaturday(jdn) == FRIDAY || hasHoliday,
    isHolidayEvent = hasHoliday,
    hasEvent = events.shamsi.isNotEmpty() || (events.gregorian + events.hijri).any { it.icon != null },
    eventCount = events.shamsi.size
  )
}
