package com.lantavo.app.widgets.todos.variants

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.LocalSize

import com.lantavo.app.widgets.todos.TodoWidget
import com.lantavo.app.widgets.todos.components.FailedState
import com.lantavo.app.widgets.todos.components.todoNames
import com.lantavo.app.widgets.todos.data.TodoListState
import com.lantavo.app.widgets.todos.data.TodosData
import com.lantavo.app.widgets.todos.utils.todoListScale

class TodosListWidget : TodoWidget() {

    @Composable
    override fun Content(data: TodosData) {
        val size = LocalSize.current
        val names = todoNames()
        val scale = todoListScale(size.width.value, size.height.value)
        // Shorter side of the widget in dp; a 200x120 widget gives 120.
        val shortSide = Dp(minOf(size.width.value, size.height.value))

        when (val state = data.state()) {
            TodoListState.Failed -> FailedState(shortSide, names)

            TodoListState.Loading -> Loading(size.width, scale)

            is TodoListState.Loaded -> {
                // Only the loaded view gets the offline flag; the failed and loading views never
                // show it.
                Loaded(state.todos, data.offline, shortSide, size.width, scale, names)
            }
        }
    }
}
