package com.lantavo.app.widgets.todos

import android.appwidget.AppWidgetManager
import android.content.Context

import com.lantavo.app.widgets.core.DayChangeWorker
import com.lantavo.app.widgets.core.TrackedWidgetReceiver
import com.lantavo.app.widgets.todos.work.TodosSyncWorker

/**
 * Shared receiver shell for the todo widgets. Every update asks for a sync; one already queued or
 * running is left alone.
 */
abstract class TodoReceiver : TrackedWidgetReceiver() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        TodosSyncWorker.sync(context)
        // Today's todos change with the day, so the midnight redraw is kept armed.
        DayChangeWorker.schedule(context)
    }
}
