package com.lantavo.app.widgets.habits.utils

/** How often a habit is meant to happen. */
enum class HabitFrequency {
    DAILY, WEEKLY, MONTHLY;

    companion object {
        /**
         * The match is case-sensitive; null or unknown names fall back to DAILY.
         */
        fun of(value: String?): HabitFrequency =
            entries.firstOrNull { it.name == value } ?: DAILY
    }
}
