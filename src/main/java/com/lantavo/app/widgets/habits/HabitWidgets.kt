package com.lantavo.app.widgets.habits

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.core.ProRepository
import com.lantavo.app.widgets.core.WidgetFamily
import com.lantavo.app.widgets.habits.data.HabitsRepository
import com.lantavo.app.widgets.habits.variants.HabitsHeatmapWidget
import com.lantavo.app.widgets.habits.variants.HabitsListWidget
import com.lantavo.app.widgets.habits.work.HabitsSyncWorker

/** The Habits widget family. Day-dependent, so re-sync on a calendar-day change. */
object HabitWidgets : WidgetFamily() {

    /**
     * A getter, so each access builds new widget instances.
     */
    override val widgets
        get() = listOf(HabitsListWidget(), HabitsHeatmapWidget())

    override val followsTheDay = true

    override suspend fun onSessionChanged(context: Context) {
        if (SessionStore.current(context) != null) {
            HabitsSyncWorker.syncNow(context)
        } else {
            // Signed out: cached habits and pro state are cleared before the redraw below, so
            // tiles render without them.
            HabitsRepository.get(context).clear()
            ProRepository.get(context).clear()
        }
        updateAll(context)
    }

    override suspend fun onDayChanged(context: Context) {
        // The day rolled over: redraw, then re-sync if any widget is placed.
        updateAll(context)
        // The sync is skipped when no widget is placed.
        if (anyPlaced(context)) HabitsSyncWorker.syncNow(context)
    }

    /**
     * The distinct habit ids chosen by the placed heatmap instances (habitId is persisted per
     * instance).
     */
    suspend fun heatmapHabitIds(context: Context): Set<String> {
        val manager = GlanceAppWidgetManager(context)
        // Unconfigured instances drop out via mapNotNull, and two tiles showing the same habit
        // collapse into one id.
        return manager.getGlanceIds(HabitsHeatmapWidget::class.java).mapNotNull { glanceId ->
            HabitState.id(getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId))
        }.toSet()
    }
}
