package com.lantavo.app.widgets.habits.picker

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.glance.GlanceId
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.lantavo.app.R
import com.lantavo.app.widgets.Widgets
import com.lantavo.app.widgets.core.SheetActivity
import com.lantavo.app.widgets.core.applyLiana
import com.lantavo.app.widgets.core.glanceIdOf
import com.lantavo.app.widgets.habits.HabitState
import com.lantavo.app.widgets.habits.components.HabitNames
import com.lantavo.app.widgets.habits.data.HabitsRepository
import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.variants.HabitsHeatmapWidget
import com.lantavo.app.widgets.habits.work.HabitsSyncWorker
import kotlinx.coroutines.launch

/** The sheet that chooses which habit a heatmap widget shows. */
class HabitPickerActivity : SheetActivity() {
    private lateinit var glanceId: GlanceId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A widget that is no longer placed has nothing to configure.
        glanceId = glanceIdOf(this, intent.getIntExtra(WIDGET.name, AppWidgetManager.INVALID_APPWIDGET_ID))
            ?: return finish()
        if (!isSignedIn()) return signInAgain()
        showSheet(R.layout.habits_picker_sheet, R.id.picker_sheet, R.id.picker_scrim)
        findViewById<TextView>(R.id.picker_title).setText(R.string.habits_pick_title)
        findViewById<View>(R.id.picker_retry).setOnClickListener { load() }
        applyLiana(findViewById(R.id.picker_sheet))
        load()
    }

    /** Shows the cached habits at once, then the list refreshed from the API. */
    private fun load() {
        line(getString(R.string.widget_loading), failed = false)
        scope.launch {
            val current = HabitState.id(getAppWidgetState(this@HabitPickerActivity, PreferencesGlanceStateDefinition, glanceId))
            val repository = HabitsRepository.get(this@HabitPickerActivity)
            repository.load()
            repository.data.value.habits?.let { show(it, current) }
            repository.refresh()
            // The refresh may have ended a session the server no longer accepts.
            if (!isSignedIn()) return@launch signInAgain()
            val habits = repository.data.value.habits
            if (habits == null) line(getString(R.string.habits_pick_failed), failed = true) else show(habits, current)
        }
    }

    private fun show(habits: List<Habit>, current: String?) {
        val names = HabitNames(resources)
        val rows = findViewById<LinearLayout>(R.id.picker_rows)
        rows.removeAllViews()
        habits.forEach { habit ->
            val title = listOfNotNull(habit.emoji, habit.title).joinToString(" ")
            rows.addView(row("$title\n${getString(R.string.habits_goal_per_day, names.goal(habit))}", habit.id == current) { pick(habit.id) })
        }
        line(if (habits.isEmpty()) "${names.pickEmptyTitle}\n${names.pickEmptyBody}" else getString(R.string.habits_pick_hint), failed = false)
    }

    /** Stores the habit on this widget, redraws it and syncs its calendar; the sheet closes at once. */
    private fun pick(id: String) {
        val glanceId = glanceId
        // Runs outside the activity's scope, which finish() cancels.
        Widgets.launch(this) { context ->
            updateAppWidgetState(context, glanceId) { HabitState.write(it, id) }
            HabitsHeatmapWidget().update(context, glanceId)
            HabitsSyncWorker.syncNow(context)
        }
        finish()
    }

    companion object {
        /** The widget id travels as the extra widgets' own configure screens use. */
        private val WIDGET = ActionParameters.Key<Int>(AppWidgetManager.EXTRA_APPWIDGET_ID)

        fun open(widgetId: Int): Action = actionStartActivity<HabitPickerActivity>(
            parameters = actionParametersOf(WIDGET to widgetId),
        )
    }
}
