/*
 * Handles a widget reload tap by asking HabitsSyncWorker to sync at once; the glance id and action
 * parameters are not used.
 */
package com.lantavo.app.widgets.habits.components

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.lantavo.app.widgets.habits.work.HabitsSyncWorker

/** Starts a habits sync right away. */
class ReloadHabitsAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        HabitsSyncWorker.syncNow(context)
    }
}
