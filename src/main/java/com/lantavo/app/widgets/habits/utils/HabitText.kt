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

/** Has this occurrence been *satisfied*: marked done, or the goal met. */
val Habit.isDoneToday: Boolean get() =
    today.isDone || meetsGoal(today.value)

/** Does [value] meet the goal: reach it, or pass it where the comparison is AT_LEAST. */
fun Habit.meetsGoal(value: Int): Boolean =
    value == goal || (value > goal && comparison == HabitComparison.AT_LEAST)

/** The amount one tap may add, given the count [current] stands at. */
fun habitStep(
    habit: Habit,
    current: Int,
): HabitStep {
    val goal = habit.goal
    // A habit with no unit steps by 1.
    val step = habit.unit?.step ?: 1

    // Another whole step still fits — a flat `step` for every comparison.
    if (current + step <= goal) return HabitStep(step)

    // For example, MINUTES (step 5) with goal 12 at count 10: AT_MOST adds 0 with ceiling 12,
    // EXACT adds 0, and AT_LEAST reaches 15.
    return when (habit.comparison) {
        // The count does not move, and the goal is the ceiling.
        HabitComparison.AT_MOST -> HabitStep(0, ceiling = goal)

        // The count does not move.
        HabitComparison.EXACT -> HabitStep(0)

        // Going past the goal is allowed.
        HabitComparison.AT_LEAST -> HabitStep(step)
    }
}
