package com.lantavo.app.widgets.todos.utils

/**
 * Todo priority as serialized on the wire. The wire value is always lowercase.
 */
enum class TodoPriority(val value: String) {
  LOW("low"),
  MEDIUM("medium"),
  HIGH("high");

  companion object {
    /**
     * Case-sensitive match; unknown or empty values give null.
     */
    fun of(value: String): TodoPriority? = entries.find { it.value == value }
  }
}
