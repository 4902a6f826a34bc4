/*
 * Gives habit widgets that extend this class the habits repository's shared state flow as their
 * data, calling load on the repository before returning the flow.
 */
package com.lantavo.app.widgets.habits

import android.content.Context
import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.SignedInWidget
import com.lantavo.app.widgets.habits.data.HabitsData
import com.lantavo.app.widgets.habits.data.HabitsRepository
import kotlinx.coroutines.flow.StateFlow

/** A signed-in habits widget. Shares one data source with its sibling variants. */
abstract class HabitWidget : SignedInWidget<HabitsData>() {

    override val screen = AppScreen.HABITS

    override suspend fun data(context: Context): StateFlow<HabitsData> {
        // Every data request triggers load on the repository.
        val repo = HabitsRepository.get(context).also { it.load() }
        return repo.data
    }
}
