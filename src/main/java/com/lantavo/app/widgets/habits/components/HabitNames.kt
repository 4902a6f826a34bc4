/*
 * Resolves the habit widget's text from Android resources: fixed labels are read once when a
 * HabitNames is built, while the methods format per-habit text, converting numbers with toPersian
 * before they go into templates. The unit labels and progress template are gathered into one
 * HabitWords at construction and handed to HabitText, so progress and goal use the same resources
 * as the rest.
 */
package com.lantavo.app.widgets.habits.components

import android.content.res.Resources

import com.lantavo.app.R
import com.lantavo.app.widgets.core.toPersian
import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.utils.HabitText
import com.lantavo.app.widgets.habits.utils.HabitUnit
import com.lantavo.app.widgets.habits.utils.HabitWords
import com.lantavo.app.widgets.habits.utils.isDoneToday
import androidx.compose.runtime.Composable
import androidx.glance.LocalContext

/**
 * The habit widget's strings, resolved from [resources].
 */
class HabitNames(
    private val resources: Resources,
) {
    // Unit labels and the progress template, resolved once.
    private val words = HabitWords(
        units = HabitUnit.entries.associateWith { unitName(it) },
        progressOf = resources.getString(R.string.habits_progress_of),
    )

    val title: String = resources.getString(R.string.habits_title)
    val allDone: String = resources.getString(R.string.habits_all_done)
    val offline: String = resources.getString(R.string.habits_offline)
    val emptyTitle: String = resources.getString(R.string.habits_empty_title)
    val emptyBody: String = resources.getString(R.string.habits_empty_body)
    val pickEmptyTitle: String = resources.getString(R.string.habits_pick_empty_title)
    val pickEmptyBody: String = resources.getString(R.string.habits_pick_empty_body)
    val failedTitle: String = resources.getString(R.string.habits_failed_title)
    val failedBody: String = resources.getString(R.string.habits_failed_body)
    val retry: String = resources.getString(R.string.habits_retry)

    /**
     * Passes habit.today.value as the current amount, so progress reflects only today's logged
     * value against the habit's goal.
     */
    fun progress(habit: Habit): String = HabitText.progress(habit, habit.today.value, words)

    /**
     * Both counts come from the same list, so with 2 of 5 habits done the template gets the
     * Persian digits for 2 and 5; an empty list gives zero for both.
     */
    fun todayOf(habits: List<Habit>): String = resources.getString(
        R.string.habits_today_of,
        habits.count { it.isDoneToday }.toPersian(),
        habits.size.toPersian(),
    )

    /**
     * The trim drops the trailing space when the unit text is empty, leaving only the goal number.
     */
    fun goal(habit: Habit): String = "${habit.goal.toPersian()} ${HabitText.unit(habit, words)}".trim()

    fun log(habit: Habit): String = resources.getString(R.string.habits_log, habit.title)

    fun ceiling(target: Int): String = resources.getString(R.string.habits_ceiling, target.toPersian())

    /**
     * The when covers every HabitUnit, so adding a unit needs a new branch here.
     */
    private fun unitName(unit: HabitUnit): String = resources.getString(
        when (unit) {
            HabitUnit.TIMES -> R.string.habits_unit_times
            HabitUnit.MINUTES -> R.string.habits_unit_minutes
            HabitUnit.HOURS -> R.string.habits_unit_hours
            HabitUnit.PAGES -> R.string.habits_unit_pages
            HabitUnit.GLASSES -> R.string.habits_unit_glasses
            HabitUnit.CUSTOM -> R.string.habits_unit_custom
        },
    )
}

/**
 * Nothing is remembered here, so each call builds a new HabitNames and reads every string again.
 */
@Composable
fun habitNames(): HabitNames = HabitNames(LocalContext.current.resources)
