package com.lantavo.app.widgets.todos.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The todo list as last fetched, encoded as JSON for storage.
 */
object TodosCache {

  /** Wire shape: `{ "todos": [...] }`, one entry per [Todo.toJson]. */
  fun encode(todos: List<Todo>): String {
    val array = JSONArray()
    for (todo in todos) array.put(todo.toJson())
    // A null priority leaves no key, which decode reads back as null.
    return JSONObject().put("todos", array).toString()
  }

  /** The stored list, or null when the cache holds nothing readable. */
  fun decode(json: String): List<Todo>? {
    val root = try {
      JSONObject(json)
    } catch (_: JSONException) {
      return null
    }
    val items = root.optJSONArray("todos") ?: return null
    // Cached entries pass the same id and text checks and duplicate-id removal as fetched ones.
    return TodoReplies.todos(items)
  }
}
