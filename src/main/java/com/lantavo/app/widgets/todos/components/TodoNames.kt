package com.lantavo.app.widgets.todos.components

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.glance.LocalContext
import com.lantavo.app.R
import com.lantavo.app.widgets.core.toPersian
import com.lantavo.app.widgets.todos.utils.Todo
import com.lantavo.app.widgets.todos.utils.TodoProgress

/**
 * Widget strings resolved from [Resources]; fixed ones are read once,
 * templated ones are formatted on demand.
 */
class TodoNames(private val resources: Resources) {
    val title: String = resources.getString(R.string.todos_title)
    val allDone: String = resources.getString(R.string.todos_all_done)
    val offline: String = resources.getString(R.string.todos_offline)
    val emptyTitle: String = resources.getString(R.string.todos_empty_title)
    val emptyBody: String = resources.getString(R.string.todos_empty_body)
    val failedTitle: String = resources.getString(R.string.todos_failed_title)
    val failedBody: String = resources.getString(R.string.todos_failed_body)
    val retry: String = resources.getString(R.string.todos_retry)
    val important: String = resources.getString(R.string.todos_important)

    /**
     * Both counts pass through toPersian before being substituted into the template, in
     * done-then-total order; for example, done 2 and total 5 fill the first and second
     * placeholders.
     */
    fun todayOf(progress: TodoProgress): String =
        resources.getString(
            R.string.todos_today_of,
            progress.done.toPersian(),
            progress.total.toPersian(),
        )

    /** Label for marking [todo] as done. */
    fun check(todo: Todo): String =
        resources.getString(R.string.todos_mark_done, todo.text)
}

@Composable
internal fun todoNames(): TodoNames {
    return TodoNames(LocalContext.current.resources)
}
