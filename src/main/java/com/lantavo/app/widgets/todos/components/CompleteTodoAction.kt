/*
 * Glance callback for a tap on an open task's ring; it passes the tapped task's id to
 * completeTodo.
 */
package com.lantavo.app.widgets.todos.components

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class CompleteTodoAction : ActionCallback {

    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val id = parameters[TODO_ID] ?: return
        completeTodo(context, id)
    }
}
