package com.lantavo.app.widgets.mood.variants

import android.appwidget.AppWidgetManager
import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget

import com.lantavo.app.widgets.core.DayChangeWorker
import com.lantavo.app.widgets.core.TrackedWidgetReceiver
import com.lantavo.app.widgets.mood.work.MoodSyncWorker

/**
 * Receiver for the mood hero widget. Each update fetches the mood log afresh and keeps the
 * midnight redraw armed, since the streak and the period move with the day.
 */
class MoodHeroReceiver : TrackedWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = MoodHeroWidget()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        MoodSyncWorker.syncNow(context)
        DayChangeWorker.schedule(context)
    }
}
