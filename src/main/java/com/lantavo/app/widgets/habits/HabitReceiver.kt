package com.lantavo.app.widgets.habits

import android.appwidget.AppWidgetManager
import android.content.Context

import com.lantavo.app.widgets.core.DayChangeWorker
import com.lantavo.app.widgets.core.TrackedWidgetReceiver
import com.lantavo.app.widgets.habits.work.HabitsSyncWorker

/**
 * Shared receiver shell for the habit widgets. Every update asks for a sync; one already queued
 * or running is left alone.
 */
abstract class HabitReceiver : TrackedWidgetReceiver() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        HabitsSyncWorker.sync(context)
        // Habits follow the day, so the midnight redraw is kept armed.
        DayChangeWorker.schedule(context)
    }
}
