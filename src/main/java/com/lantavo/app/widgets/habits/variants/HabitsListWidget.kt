package com.lantavo.app.widgets.habits.variants

import androidx.compose.runtime.Composable
import androidx.glance.LocalSize

import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.isoDate
import com.lantavo.app.widgets.habits.HabitWidget
import com.lantavo.app.widgets.habits.components.EmptyState
import com.lantavo.app.widgets.habits.components.FailedState
import com.lantavo.app.widgets.habits.components.habitNames
import com.lantavo.app.widgets.habits.data.HabitListState
import com.lantavo.app.widgets.habits.data.HabitsData
import com.lantavo.app.widgets.habits.utils.habitListScale

class HabitsListWidget : HabitWidget () {
  @Composable override fun Content (data: HabitsData) {
    // Error and empty states are sized from the shorter side, so they fit both wide and tall
    // widgets.
    val size = LocalSize.current; val names = habitNames (); val scale = habitListScale (size.width .value, size.height .value); val compact = minOf (size.width, size.height); val today = isoDate (CalendarClock .todayJdn ())
    // State is computed for today's date, so the same data can give a different state once the
    // date changes.
    when (val state = data .state (today)) {
      HabitListState .Loading -> Loading (size .width, scale)
      HabitListState .Failed -> FailedState (compact, names)
      is HabitListState .Loaded -> if (state .habits .isEmpty ()) EmptyState (compact, names, names .emptyTitle, names .emptyBody) else Habits (state .habits, data .offline, size .width, scale, names)
    }
  }
}
