package com.lantavo.app.widgets.calendar

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.calendar.variants.CalendarTodayWidget
import com.lantavo.app.widgets.calendar.work.CalendarSyncWorker
import com.lantavo.app.widgets.core.MoodRepository
import com.lantavo.app.widgets.core.WidgetFamily

/**
 * The Calendar family. Besides the session cycle it also follows the day,
 * so mood markers move with the date.
 */
object CalendarWidgets : WidgetFamily() {

    /**
     * The getter builds a new list and widget instance on every read.
     */
    override val widgets: List<GlanceAppWidget>
        get() = listOf(CalendarTodayWidget())

    override val followsTheDay = true

    override suspend fun onSessionChanged(context: Context) {
        if (SessionStore.current(context) == null) {
            // A signed-out widget must not show marks from the last session.
            MoodRepository.get(context).clear()
        } else {
            // Fresh sign-in: sync right away.
            CalendarSyncWorker.syncNow(context)
        }
        // Runs after both branches, so placed widgets redraw once marks are cleared or a sync is
        // started.
        updateAll(context)
    }

    override suspend fun onDayChanged(context: Context) {
        // With no widget placed, syncing is cancelled and no redraw is done.
        if (!anyPlaced(context)) {
            // Nothing is placed — stop syncing.
            CalendarSyncWorker.cancel(context)
            return
        }
        updateAll(context)
    }
}
