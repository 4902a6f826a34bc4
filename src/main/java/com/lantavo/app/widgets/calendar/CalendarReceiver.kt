package com.lantavo.app.widgets.calendar

import android.appwidget.AppWidgetManager
import android.content.Context

import com.lantavo.app.widgets.calendar.work.CalendarSyncWorker
import com.lantavo.app.widgets.core.DayChangeWorker
import com.lantavo.app.widgets.core.TrackedWidgetReceiver

/**
 * Shared receiver shell for the Calendar widgets. The daily sync runs while at least one calendar
 * widget is placed, and the day-change run is kept armed so the face turns over at midnight.
 */
abstract class CalendarReceiver : TrackedWidgetReceiver() {

    /** The first calendar widget was placed: start the daily sync. */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        CalendarSyncWorker.schedule(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        DayChangeWorker.schedule(context)
    }

    /** The last calendar widget was removed: stop the daily sync. */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        CalendarSyncWorker.cancel(context)
    }
}
