package com.lantavo.app.widgets.todos.data

import com.lantavo.app.widgets.todos.utils.Todo

data class TodosData(
    val todos: List<Todo>? = null,
    val failed: Boolean = false,
    val offline: Boolean = false,
) {
    fun state(): TodoListState =
        when {
            todos != null -> TodoListState.Loaded(todos)
            failed -> TodoListState.Failed
            else -> TodoListState.Loading
        }
}
