package com.lantavo.app.widgets.core

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Base receiver for every widget. Logs added/removed events keyed by the
 * widget; the key is derived from the class name so a new widget is tracked
 * with zero extra code.
 */
abstract class TrackedWidgetReceiver : GlanceAppWidgetReceiver() {

    /**
     * Recomputed from the runtime class on each access, so a subclass TodayWidgetReceiver logs
     * "today_widget" with no override.
     */
    private val widgetKey: String
        get() = widgetKeyOf(this::class.java.name)

    /**
     * Android calls onEnabled only when the first instance is added. onDeleted fires on every
     * removal, so the two counts differ.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAnalytics.log(context, WidgetAnalytics.ADDED, WIDGET, widgetKey)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetAnalytics.log(context, WidgetAnalytics.REMOVED, WIDGET, widgetKey)
    }

    private companion object {
        const val WIDGET = "widget"
    }
}
