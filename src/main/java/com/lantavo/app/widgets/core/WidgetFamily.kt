package com.lantavo.app.widgets.core

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll

/**
 * One capability's widgets, and how they follow the app-wide events that [com.lantavo.app.widgets.Widgets]
 * hands out.
 */
abstract class WidgetFamily {

    /** The family's widgets, one instance of each variant. */
    abstract val widgets: List<GlanceAppWidget>

    /** Whether the family redraws when the day changes. */
    open val followsTheDay = false

    /** Sign-in or sign-out; by default the placed widgets just redraw. */
    open suspend fun onSessionChanged(context: Context) {
        updateAll(context)
    }

    /** A new day began; by default the placed widgets just redraw. */
    open suspend fun onDayChanged(context: Context) {
        updateAll(context)
    }

    /** Whether at least one widget of this family is on the home screen. */
    suspend fun anyPlaced(context: Context): Boolean {
        val manager = GlanceAppWidgetManager(context)
        return widgets.any { widget -> manager.getGlanceIds(widget.javaClass).isNotEmpty() }
    }

    /** Redraws every placed widget of this family. */
    suspend fun updateAll(context: Context) {
        widgets.forEach { it.updateAll(context) }
    }
}
