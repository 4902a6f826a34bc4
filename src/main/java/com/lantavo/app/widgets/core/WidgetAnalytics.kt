package com.lantavo.app.widgets.core

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Firebase Analytics events from widgets. Calls are wrapped — analytics must
 * never break a widget.
 */
object WidgetAnalytics {
    const val ADDED = "widget_added"
    const val REMOVED = "widget_removed"
    const val OPENED = "widget_opened"
    /** A checklist task completed from the widget. */
    const val TODO_DONE = "widget_todo_done"

    /**
     * The key and value become the event's single string parameter. The event name goes through
     * unchanged.
     */
    fun log(context: Context, event: String, key: String, value: String) {
        val params = Bundle().apply { putString(key, value) }
        // runCatching swallows failures from getInstance as well as logEvent. A failed event is
        // dropped with no retry and no log.
        runCatching { FirebaseAnalytics.getInstance(context).logEvent(event, params) }
    }
}

/** "com.lantavo.app.widgets.today.TodayWidgetReceiver" → "today_widget". */
fun widgetKeyOf(receiverName: String): String =
    receiverName.substringAfterLast('.').removeSuffix("Receiver")
        .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
        .lowercase()
