package com.lantavo.app.widgets.habits.utils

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
