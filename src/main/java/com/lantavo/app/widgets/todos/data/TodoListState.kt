package com.lantavo.app.widgets.todos.data

import com.lantavo.app.widgets.todos.utils.Todo

/**
 * Loaded can hold an empty list, which is distinct from Loading.
 */
sealed interface TodoListState {
    data object Loading : TodoListState

    data object Failed : TodoListState

    data class Loaded(
        val todos: List<Todo>,
    ) : TodoListState
}
