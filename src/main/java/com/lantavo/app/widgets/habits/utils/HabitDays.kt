/*
 * Lays out a habit's week as cells per day number: history is looked up by ISO day key, today
 * comes from the habit's today field, and a cell is done if flagged or meetsGoal accepts its
 * value.
 */
package com.lantavo.app.widgets.habits.utils

import com.lantavo.app.widgets.core.Jalaali
import com.lantavo.app.widgets.core.isoDate

/**
 * Persian weeks run Saturday to Friday; weekOf returns the seven day numbers
 * of the week that contains today.
 */
internal object HabitDays {
    fun weekOf(today: Int): List<Int> {
        val anchor = today - Jalaali.weekdayFromSaturday(today)
        return (0 until 7).map { anchor + it }
    }

    fun week(habit: Habit, week: List<Int>, today: Int): List<HabitWeekDay> {
        // When two history entries share a day, associateBy keeps the last one.
        val history = habit.history.associateBy { dayKey(it.date) }
        return week.map { day ->
            val data = if (day == today) habit.today else history[isoDate(day)]
            val value = data?.value ?: 0
            HabitWeekDay(
                jdn = day,
                value = value,
                isDone = data?.isDone == true || habit.meetsGoal(value),
                isToday = day == today,
                isFuture = day > today,
            )
        }
    }
}
