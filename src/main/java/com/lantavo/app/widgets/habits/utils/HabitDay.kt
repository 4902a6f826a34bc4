/*
 * Holds one habit day: its date string, counted value and done flag.
 */
package com.lantavo.app.widgets.habits.utils

data class HabitDay(
    val date: String,
    val value: Int = 0,
    val isDone: Boolean = false,
)
