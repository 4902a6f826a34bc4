package com.lantavo.app.widgets.habits.utils

/** Language-dependent words used by the habit widgets. */
data class HabitWords(
    val units: Map<HabitUnit, String>,
    val progressOf: String,
)
