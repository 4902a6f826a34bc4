package com.lantavo.app.widgets.mood

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.glance.GlanceId
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition

import com.lantavo.app.R
import com.lantavo.app.widgets.core.SheetActivity
import com.lantavo.app.widgets.core.applyLiana
import com.lantavo.app.widgets.core.glanceIdOf
import com.lantavo.app.widgets.core.sheetChip
import com.lantavo.app.widgets.mood.utils.MoodPeriod
import com.lantavo.app.widgets.mood.variants.MoodHeroWidget

import kotlinx.coroutines.launch

/**
 * The mood hero's configure sheet: whether the widget sums up the current week or month. The
 * choice is stored on that one widget ([MoodPeriodState]).
 */
class MoodPeriodActivity : SheetActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Set up front, so a dismissed sheet still places the widget, showing the default period.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        val glanceId = glanceIdOf(this, widgetId) ?: return finish()

        showSheet(R.layout.mood_period_sheet, R.id.picker_sheet, R.id.picker_scrim)
        findViewById<TextView>(R.id.picker_title).setText(R.string.mood_period_title)
        scope.launch {
            val current = MoodPeriodState.period(
                getAppWidgetState(this@MoodPeriodActivity, PreferencesGlanceStateDefinition, glanceId),
            )
            val rows = findViewById<LinearLayout>(R.id.picker_rows)
            rows.addView(hint(R.string.mood_period_hint))
            addRow(rows, glanceId, MoodPeriod.WEEK, R.string.mood_period_week, R.string.mood_period_week_hint, current)
            addRow(rows, glanceId, MoodPeriod.MONTH, R.string.mood_period_month, R.string.mood_period_month_hint, current)
            applyLiana(findViewById(R.id.picker_sheet))
        }
    }

    /** One choice: a chip, selected for the [current] period, with its hint below. */
    private fun addRow(rows: LinearLayout, glanceId: GlanceId, period: MoodPeriod, label: Int, hint: Int, current: MoodPeriod) {
        rows.addView(sheetChip(this, getString(label), period == current) { pick(glanceId, period) })
        rows.addView(hint(hint))
    }

    private fun hint(text: Int): TextView = TextView(this).apply {
        setTextAppearance(R.style.SheetHint)
        setText(text)
    }

    /** Stores [period] on the widget, redraws it, and closes the sheet. */
    private fun pick(glanceId: GlanceId, period: MoodPeriod) {
        scope.launch {
            updateAppWidgetState(this@MoodPeriodActivity, glanceId) { MoodPeriodState.write(it, period) }
            MoodHeroWidget().update(this@MoodPeriodActivity, glanceId)
            finish()
        }
    }
}
