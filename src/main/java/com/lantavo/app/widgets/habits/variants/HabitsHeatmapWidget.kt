package com.lantavo.app.widgets.habits.variants

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.LocalSize
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.ProLocked
import com.lantavo.app.widgets.core.ProState
import com.lantavo.app.widgets.core.isoDate
import com.lantavo.app.widgets.core.proState
import com.lantavo.app.widgets.core.widgetId
import com.lantavo.app.widgets.habits.HabitState
import com.lantavo.app.widgets.habits.HabitWidget
import com.lantavo.app.widgets.habits.components.EmptyState
import com.lantavo.app.widgets.habits.components.FailedState
import com.lantavo.app.widgets.habits.components.habitNames
import com.lantavo.app.widgets.habits.data.HabitListState
import com.lantavo.app.widgets.habits.data.HabitsData
import com.lantavo.app.widgets.habits.picker.HabitPickerActivity
import com.lantavo.app.widgets.habits.utils.habitHeatmapScale

class HabitsHeatmapWidget : HabitWidget() {

    @Composable
    override fun Content(data: HabitsData) {
        val size   = LocalSize.current
        val width  = size.width
        val height = size.height
        val words  = habitNames()
        val fit    = habitHeatmapScale(width.value, height.value)
        // Square states use the shorter side, e.g. a 250×110 widget gives 110.
        val side   = Dp(minOf(width.value, height.value))
        val pick   = HabitPickerActivity.open(widgetId())

        val pro = proState()
        // The pro check runs before any data is read: free users only see the lock, and an unknown
        // state shows loading rather than a false lock.
        if (pro == ProState.FREE) { ProLocked(side); return }
        if (pro == ProState.UNKNOWN) { Loading(width, height, fit); return }

        val today = CalendarClock.todayJdn().isoDate()

        val list   = data.state(today)
        val pinned = HabitState.currentId()
        when (list) {
            HabitListState.Failed  -> FailedState(side, words)
            HabitListState.Loading -> Loading(width, height, fit)

            is HabitListState.Loaded -> {
                // The pinned id may be unset or point to a habit no longer in the list; both fall
                // through to the picker prompt.
                val habit  = list.habits.firstOrNull { it.id == pinned }

                if (habit == null) {
                    EmptyState(side, words, words.pickEmptyTitle, words.pickEmptyBody, action = pick)
                    return
                }

                Heatmap(habit, data.calendarOf(habit.id), width, height, fit, words, pick)
            }
        }
    }
}
