package com.lantavo.app.widgets.todos

import android.content.Context

import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.SignedInWidget
import com.lantavo.app.widgets.todos.data.TodosData
import com.lantavo.app.widgets.todos.data.TodosRepository

import kotlinx.coroutines.flow.StateFlow

/**
 * Shared base for the todo variants: loads the data from [TodosRepository] and returns its state
 * flow.
 */
abstract class TodoWidget : SignedInWidget<TodosData>() {

    override val screen = AppScreen.TODOS

    override suspend fun data(context: Context): StateFlow<TodosData> {
        val repo = TodosRepository.get(context)
        // Waits for load before returning the flow, so callers start from whatever load has
        // already put into data.
        repo.load()
        return repo.data
    }
}
