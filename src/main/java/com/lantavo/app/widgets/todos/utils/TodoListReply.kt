package com.lantavo.app.widgets.todos.utils

/** One page of the todo list plus the total page count. */
data class TodoListReply(
  val todos: List<Todo>,
  val totalPages: Int,
)
