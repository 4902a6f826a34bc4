/*
 * Glance tap callback that ignores glanceId and parameters, so a tap on any instance starts the
 * same sync.
 */
package com.lantavo.app.widgets.todos.components

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

import com.lantavo.app.widgets.todos.work.TodosSyncWorker

/** Starts a todos sync now. */
class ReloadTodosAction : ActionCallback {

    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // Unlike completeTodo, this makes no local cache change and calls no updateAll.
        TodosSyncWorker.syncNow(context)
    }
}
