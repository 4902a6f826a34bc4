package com.lantavo.app.widgets.core

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.glance.GlanceId
import androidx.glance.LocalContext
import androidx.glance.LocalGlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager

/**
 * Reads the current widget instance's `appWidgetId` out of a Glance composition.
 */
@Composable
fun widgetId(): Int {
    val manager = GlanceAppWidgetManager(LocalContext.current)
    // Only valid inside a Glance composition, where LocalGlanceId is set.
    return manager.getAppWidgetId(LocalGlanceId.current)
}

/**
 * Maps a raw `appWidgetId` back to a [GlanceId]. Returns `null` if the id
 * does not belong to a known widget instance.
 */
fun glanceIdOf(context: Context, widgetId: Int): GlanceId? = try {
    // An id with no known widget instance throws here and maps to null.
    GlanceAppWidgetManager(context).getGlanceIdBy(widgetId)
} catch (_: IllegalArgumentException) {
    null
}
