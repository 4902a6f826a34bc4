package com.lantavo.app.widgets.habits.data

import com.lantavo.app.widgets.habits.utils.Habit

/** What a surface should render, folded into one drawable state. */
sealed interface HabitListState {
    data object Loading : HabitListState
    data object Failed : HabitListState
    /**
     * An empty list here means loaded with no habits, not still loading.
     */
    data class Loaded(val habits: List<Habit>) : HabitListState
}
