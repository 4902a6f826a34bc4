package com.lantavo.app.widgets.calendar

import com.lantavo.app.widgets.calendar.utils.CalendarEvents
import com.lantavo.app.widgets.core.MoodLog
import kotlinx.coroutines.flow.StateFlow

/** The calendar widget's two live sources, fed to its layout. */
class CalendarSources(
    val events: StateFlow<CalendarEvents>,
    val moods: StateFlow<MoodLog>,
)
