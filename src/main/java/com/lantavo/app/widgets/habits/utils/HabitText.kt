package com.lantavo.app.widgets.habits.utils

import com.lantavo.app.widgets.core.toPersian

/** The card's own text, built from the numbers it was given, in the user's language. */
object HabitText {

    /**
     * What one unit is called. Empty when there is no unit, or when the unit is
     * [HabitUnit.CUSTOM] without a name.
     */
    fun unit(habit: Habit, words: HabitWords): String =
        when (val unit = habit.unit) {
            null -> ""
            // A custom unit shows its own name, untranslated. A named unit missing from
            // words.units prints nothing.
            HabitUnit.CUSTOM -> habit.customUnit ?: ""
            else -> words.units[unit] ?: ""
        }

    /**
     * "Progress: 1/50 times".
     *
     * The count and the goal are both Persian digits, mixing Latin digits into a Persian
     * clause is the kind of thing that reads as a broken charset.
     */
    fun progress(habit: Habit, value: Int, words: HabitWords): String =
        String.format(words.progressOf, value.toPersian(), habit.goal.toPersian(), unit(habit, words))
            .trim() // a missing unit must not leave the line with a dangling space
}
