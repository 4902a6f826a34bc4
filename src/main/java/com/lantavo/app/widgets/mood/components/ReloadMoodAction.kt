/*
 * Handles a Glance widget action by starting an immediate mood sync through MoodSyncWorker,
 * ignoring the widget id and parameters.
 */
package com.lantavo.app.widgets.mood.components

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.lantavo.app.widgets.mood.work.MoodSyncWorker

class ReloadMoodAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        MoodSyncWorker.syncNow(context)
    }
}
