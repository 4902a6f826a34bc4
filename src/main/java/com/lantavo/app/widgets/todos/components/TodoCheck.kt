package com.lantavo.app.widgets.todos.components

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics

import com.lantavo.app.R
import com.lantavo.app.widgets.core.WidgetAnalytics
import com.lantavo.app.widgets.todos.TodoWidgets
import com.lantavo.app.widgets.todos.data.TodosRepository
import com.lantavo.app.widgets.todos.utils.Todo
import com.lantavo.app.widgets.todos.utils.TodoPriority
import com.lantavo.app.widgets.todos.work.TodoToggleWorker

/** Diameter of the selection ring, relative to size. */
private const val RING_SHARE = 0.56f

/** Width of the selection area, relative to size. */
private const val WIDTH_SHARE = 0.80f

internal val TODO_ID = ActionParameters.Key<String>("todoId")

/**
 * Selection circle: a ring in the priority color (or a plain one), or a checked ring for a task
 * that is done. Tapping an open task marks it as done; the area's width is [WIDTH_SHARE] of the
 * height.
 */
@Composable
fun TodoCheck(todo: Todo, size: Dp, names: TodoNames) {
    // Example: size 40dp gives a tap area 32dp wide and 40dp tall, holding a 22.4dp ring.
    val sized = GlanceModifier.width(size * WIDTH_SHARE).height(size)
    val tappable = if (todo.completed) {
        sized
    } else {
        sized
            .clickable(
                actionRunCallback<CompleteTodoAction>(actionParametersOf(TODO_ID to todo.id)),
            )
            .semantics { contentDescription = names.check(todo) }
    }
    Box(tappable, contentAlignment = Alignment.Center) {
        Image(ImageProvider(ringOf(todo)), contentDescription = null, modifier = GlanceModifier.size(size * RING_SHARE))
    }
}

private fun ringOf(todo: Todo): Int = when {
    todo.completed -> R.drawable.todo_check_done
    else -> when (todo.priority) {
        TodoPriority.HIGH -> R.drawable.todo_check_high
        TodoPriority.MEDIUM -> R.drawable.todo_check_medium
        TodoPriority.LOW -> R.drawable.todo_check_low
        null -> R.drawable.todo_check
    }
}

/**
 * Marks a task as done: local update, sync queue, analytics report, and refresh of all instances.
 */
suspend fun completeTodo(context: Context, id: String) {
    TodosRepository.get(context).setCompleted(id, true)
    TodoToggleWorker.enqueue(context, id)
    WidgetAnalytics.log(context, WidgetAnalytics.TODO_DONE, "widget", "todos_list")
    TodoWidgets.updateAll(context)
}
