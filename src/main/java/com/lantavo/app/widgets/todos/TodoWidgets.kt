package com.lantavo.app.widgets.todos

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget

import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.core.WidgetFamily
import com.lantavo.app.widgets.todos.data.TodosRepository
import com.lantavo.app.widgets.todos.variants.TodosListWidget
import com.lantavo.app.widgets.todos.work.TodosSyncWorker

/** The logical group of the todo widgets — one variant ([TodosListWidget]). */
object TodoWidgets : WidgetFamily() {

    override val widgets: List<GlanceAppWidget>
        get() = listOf(TodosListWidget())

    override val followsTheDay = true

    /**
     * Signing out clears the cache; signing in starts a sync; either way, all instances are
     * refreshed.
     */
    override suspend fun onSessionChanged(context: Context) {
        if (SessionStore.current(context) == null) {
            TodosRepository.get(context).clear()
        } else {
            TodosSyncWorker.syncNow(context)
        }
        updateAll(context)
    }

    override suspend fun onDayChanged(context: Context) {
        // Redraws even when nothing is placed. A sync is requested only if at least one instance
        // is placed.
        updateAll(context)
        if (anyPlaced(context)) TodosSyncWorker.syncNow(context)
    }
}
