package com.lantavo.app.widgets.todos.utils

import org.json.JSONObject

/**
 * One todo item. `priority` may be null, `category` defaults to empty and
 * `order` defaults to 0.
 */
data class Todo(
  val id: String,
  val text: String,
  val completed: Boolean = false,
  val priority: TodoPriority? = null,
  val category: String = "",
  val order: Int = 0,
) {
  /** Wire shape used to persist the list in [TodosCache]. */
  fun toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("text", text)
    .put("completed", completed)
    .put("priority", priority?.value)
    .put("category", category)
    .put("order", order)
}
