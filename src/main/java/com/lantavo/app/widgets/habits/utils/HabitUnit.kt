package com.lantavo.app.widgets.habits.utils

/** The units the reply names, each with how much one tap adds. */
enum class HabitUnit(val step: Int) {
    TIMES(step = 1),
    /**
     * MINUTES is the only unit that moves by more than 1 per tap.
     */
    MINUTES(step = 5),
    HOURS(step = 1),
    PAGES(step = 1),
    GLASSES(step = 1),
    CUSTOM(step = 1),
    ;

    /** Looks up a unit by its name; null when none matches. */
    companion object {
        /**
         * The match is exact and case-sensitive, so "minutes", "" or null give null.
         */
        fun of(value: String?): HabitUnit? = entries.firstOrNull { it.name == value }
    }
}
