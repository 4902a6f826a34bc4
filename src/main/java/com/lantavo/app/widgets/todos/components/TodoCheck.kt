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

/** קוטר טבעת הבחירה ביחס ל-size. */
private const val RING_SHARE = 0.56f

/** רוחב אזור הבחירה ביחס ל-size. */
private const val WIDTH_SHARE = 0.80f

internal val TODO_ID = ActionParameters.Key<String>("todoId")

/**
 * עיגול-בחירה: טבעת בצבע עדיפות (או רגילה), או טבעת מסומנת למשימה שבוצעה.
 * לחיצה על משימה פתוחה מסמנת אותה כבוצעה; רוחב האזור הוא [WIDTH_SHARE] מהגובה.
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

/** מסמן משימה כבוצעה: עדכון מקומי, תור סנכרון, דיווח אנליטיקס ורענון כל המופעים. */
suspend fun completeTodo(context: Context, id: String) {
    TodosRepository.get(context).setCompleted(id, true)
    TodoToggleWorker.enqueue(context, id)
    WidgetAnalytics.log(context, "widget_todo_done", "widget", "todos_list")
    TodoWidgets.updateAll(context)
}
