package com.lantavo.app.widgets.todos.utils

/** Pending items first, completed drift to the bottom, each group in `order` order. */
fun arrangedTodos(todos: List<Todo>): List<Todo> =
  todos.sortedWith(compareBy({ it.completed }, { it.order }))

/**
 * An empty list gives 0 of 0, which allDone reports as not done.
 */
fun progressOf(todos: List<Todo>): TodoProgress =
  TodoProgress(todos.count { it.completed }, todos.size)

/**
 * An unknown id changes nothing; every entry sharing the id is updated.
 */
fun withCompleted(todos: List<Todo>, id: String, completed: Boolean): List<Todo> =
  todos.map { if (it.id == id) it.copy(completed = completed) else it }

/**
 * Apply pending completion toggles, keyed by todo id, on top of a fetched list.
 */
fun withPending(todos: List<Todo>, pending: Map<String, Boolean>): List<Todo> =
  todos.map { todo -> pending[todo.id]?.let { todo.copy(completed = it) } ?: todo }
