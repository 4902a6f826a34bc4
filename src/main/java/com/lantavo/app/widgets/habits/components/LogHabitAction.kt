/*
 * Handles a tap that logs a habit: it reads the habit id, loads the repository, takes the habit as
 * of today's date and asks habitStep for the next amount. A zero amount shows a toast naming the
 * ceiling, or does nothing without one; otherwise the amount is logged, a HabitLogWorker is
 * enqueued and every habit widget is updated.
 */
package com.lantavo.app.widgets.habits.components

import android.content.Context
import android.widget.Toast
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.isoDate
import com.lantavo.app.widgets.habits.HabitWidgets
import com.lantavo.app.widgets.habits.data.HabitsRepository
import com.lantavo.app.widgets.habits.utils.habitStep
import com.lantavo.app.widgets.habits.utils.on
import com.lantavo.app.widgets.habits.work.HabitLogWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Logs the next step of a habit for today and refreshes the widgets. */
class LogHabitAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val habitId = parameters[HABIT_ID] ?: return
        val repository = HabitsRepository.get(context).apply { load() }
        val habit = repository.data.value.find(habitId)?.on(isoDate(CalendarClock.todayJdn())) ?: return
        val step = habitStep(habit, habit.today.value)
        // Nothing left to log today: show the cap instead.
        if (step.amount == 0) {
            val cap = step.ceiling ?: return
            // Toasts are shown on the main thread, so this hops off the action's coroutine
            // context.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, HabitNames(context.resources).ceiling(cap), Toast.LENGTH_SHORT).show()
            }
            return
        }
        // The worker gets the date the repository returns from log, not the date computed above.
        val date = repository.log(habitId, step.amount)
        HabitLogWorker.enqueue(context, habitId, date, step.amount)
        HabitWidgets.updateAll(context)
    }
}
