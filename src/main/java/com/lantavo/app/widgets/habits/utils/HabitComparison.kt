package com.lantavo.app.widgets.habits.utils

/**
 * How a day's value relates to the target.
 */
enum class HabitComparison {
    AT_LEAST, AT_MOST, EXACT;

    companion object {
        /**
         * The match is case-sensitive; null or unknown names fall back to AT_LEAST.
         */
        fun of(value: String?): HabitComparison =
            entries.firstOrNull { it.name == value } ?: AT_LEAST
    }
}
