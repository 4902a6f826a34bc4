/*
 * Pairs the calendar events with the mood log as one immutable value.
 */
package com.lantavo.app.widgets.calendar.data

import com.lantavo.app.widgets.calendar.utils.CalendarEvents
import com.lantavo.app.widgets.core.MoodLog

data class CalendarData(
    val events: CalendarEvents,
    val moods: MoodLog,
)
