package com.lantavo.app.widgets.calendar.variants

import androidx.glance.appwidget.GlanceAppWidget

import com.lantavo.app.widgets.calendar.CalendarReceiver

/**
 * Receiver for the "امروز" Calendar widget; plugs a [CalendarTodayWidget] into the shared shell.
 */
class CalendarTodayReceiver : CalendarReceiver() {
    /**
     * The shared receiver shell renders whichever widget this property supplies, so this line
     * alone picks the face.
     */
    override val glanceAppWidget: GlanceAppWidget = CalendarTodayWidget()
}
