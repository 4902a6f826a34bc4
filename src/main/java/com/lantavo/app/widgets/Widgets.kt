package com.lantavo.app.widgets

import android.content.Context
import com.lantavo.app.widgets.calendar.CalendarWidgets
import com.lantavo.app.widgets.core.WidgetFamily
import com.lantavo.app.widgets.habits.HabitWidgets
import com.lantavo.app.widgets.mood.MoodWidgets
import com.lantavo.app.widgets.todos.TodoWidgets
import com.lantavo.app.widgets.wigiarz.WigiArzWidgets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application-wide entry points for the widget system.
 *
 * Callers only talk in terms of *events* (`onDayChanged`, `onSessionChanged`,
 * ...) and this object decides which families care about each of them.
 */
object Widgets {

    /** Process-wide scope for work started through [launch]. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * A new list is built on every access; its order is the order families are notified and
     * updated.
     */
    internal val families: List<WidgetFamily>
        get() = listOf(CalendarWidgets, WigiArzWidgets, HabitWidgets, TodoWidgets, MoodWidgets)

    fun onSessionChanged(context: Context) {
        launch(context) { appContext ->
            families.forEach { it.onSessionChanged(appContext) }
        }
    }

    /** Whether *any* widget that follows the current day is still placed. */
    suspend fun anyPlaced(context: Context): Boolean =
        families.any { it.followsTheDay && it.anyPlaced(context) }

    suspend fun onDayChanged(context: Context) {
        families.filter { it.followsTheDay }.forEach { it.onDayChanged(context) }
    }

    suspend fun updateAll(context: Context) {
        families.forEach { it.updateAll(context) }
    }

    /**
     * Only calendar and mood widgets are refreshed when moods change.
     */
    suspend fun onMoodsChanged(context: Context) {
        CalendarWidgets.updateAll(context)
        MoodWidgets.updateAll(context)
    }

    /** Runs [block] in the background with the application context. */
    fun launch(context: Context, block: suspend (Context) -> Unit) {
        // Only the application context is captured, so background work never holds on to an
        // Activity or receiver context past its lifetime.
        val appContext = context.applicationContext
        // Under the SupervisorJob, a failing block does not cancel the scope or other launched
        // work.
        scope.launch {
            block(appContext!!)
        }
    }
}
