package com.lantavo.app.widgets.todos.utils

/** How much of the list is done. */
data class TodoProgress(
  val done: Int,
  val total: Int,
) {
  /** A non-empty list with nothing left to do. */
  val allDone: Boolean get() = total > 0 && done == total
}
