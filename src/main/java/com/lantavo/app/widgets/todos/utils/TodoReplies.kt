package com.lantavo.app.widgets.todos.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** Decoders for the todo endpoint's JSON envelopes. */
object TodoReplies {

  /** Decode a todo list envelope, or null when it can't be read. */
  fun list(json: String): TodoListReply? {
    val root = objectOf(json) ?: return null

    // Accept both `{ data: { todos, totalPages } }` and the unwrapped shape.
    val data = if (root.has("todos")) root else root.optJSONObject("data") ?: return null
    val items = data.optJSONArray("todos") ?: return null

    // Missing totalPages means 1; zero or negative values are raised to 1.
    return TodoListReply(
      todos = todos(items),
      totalPages = data.optInt("totalPages", 1).coerceAtLeast(1),
    )
  }

  /** Decode a todo array, ignoring malformed entries. */
  fun todos(entries: JSONArray): List<Todo> =
    (0 until entries.length())
      .mapNotNull { todo(entries.optJSONObject(it)) }
      // Keep the first occurrence of each id.
      .distinctBy(Todo::id)

  /** Decode one todo object, dropping entries without an id or text. */
  fun todo(entry: JSONObject?): Todo? {
    entry ?: return null
    val id = entry.text("id")
    // Ids are kept untrimmed; only blank ones are rejected.
    if (id.isBlank()) return null
    // A whitespace-only text is dropped like a malformed entry.
    val text = entry.text("text").trim().ifEmpty { return null }

    // Absent, null or unrecognised priorities all become null.
    return Todo(
      id = id,
      text = text,
      completed = entry.optBoolean("completed", false),
      priority = TodoPriority.of(entry.text("priority")),
      category = entry.text("category").trim(),
      order = entry.optInt("order", 0),
    )
  }

  private fun objectOf(json: String): JSONObject? = try {
    // A top-level array or scalar parses without error but still yields null.
    JSONTokener(json).nextValue() as? JSONObject
  } catch (_: JSONException) {
    null
  }

  // `optString` returns the literal "null" for a JSON null — treat nulls as
  // absence instead.
  private fun JSONObject.text(name: String): String =
    if (isNull(name)) "" else optString(name)
}
