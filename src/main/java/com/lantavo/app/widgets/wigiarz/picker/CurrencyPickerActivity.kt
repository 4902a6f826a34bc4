/*
 * Lets the user pick the currency that one single-currency WigiArz widget shows. It maps the app
 * widget id to a Glance id and loads the supported list from CurrencyRepository. show() then
 * redraws the rows each time the kind chips or the search text change. Each redraw starts a job
 * that adds icons to the rows and cancels the job before it. Picking a row writes the code into
 * that widget's Glance state, redraws the widget, asks for a sync and closes the sheet. The sheet
 * must be built before load() runs, because show() reads the search field and fills the rows.
 */
package com.lantavo.app.widgets.wigiarz.picker

import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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
import com.lantavo.app.widgets.core.paintChip
import com.lantavo.app.widgets.core.sheetChip
import com.lantavo.app.widgets.wigiarz.WigiArzState
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository
import com.lantavo.app.widgets.wigiarz.utils.CurrencyKind
import com.lantavo.app.widgets.wigiarz.utils.SupportedCurrency
import com.lantavo.app.widgets.wigiarz.utils.filterSupported
import com.lantavo.app.widgets.wigiarz.variants.WigiArzSingleWidget
import com.lantavo.app.widgets.wigiarz.work.CurrencySyncWorker
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The sheet that chooses which currency a single WigiArz widget shows. */
class CurrencyPickerActivity : SheetActivity() {
    /**
     * Set first in onCreate; every later step reads and writes this widget's state through it.
     */
    private lateinit var glanceId: GlanceId
    /**
     * Assigned before load(), because show() reads its text.
     */
    private lateinit var search: EditText
    private val repository by lazy { CurrencyRepository.get(this) }
    /**
     * One chip per kind, keyed like KINDS, so the null key is the all-kinds chip.
     */
    private val chips = mutableMapOf<CurrencyKind?, TextView>()
    /**
     * Null means all kinds. Since it starts null, only the all-kinds chip is selected when the
     * sheet opens.
     */
    private var kind: CurrencyKind? = null
    /**
     * Stays null until a load succeeds, so typing or switching kinds before then draws nothing.
     */
    private var supported: List<SupportedCurrency>? = null
    /**
     * The code already stored on the widget; its row is drawn selected.
     */
    private var current: String? = null
    /**
     * Kept so the next show() can stop icons still loading for rows it is about to remove.
     */
    private var iconsJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A widget that is no longer placed has nothing to configure.
        glanceId = glanceIdOf(this, intent.getIntExtra(WIDGET.name, AppWidgetManager.INVALID_APPWIDGET_ID))
            ?: return finish()
        if (!isSignedIn()) return signInAgain()
        showSheet(R.layout.wigiarz_picker_sheet, R.id.picker_sheet, R.id.picker_scrim)
        findViewById<TextView>(R.id.picker_title).setText(R.string.wigiarz_pick_title)
        findViewById<View>(R.id.picker_retry).setOnClickListener { load() }
        search = findViewById(R.id.picker_search)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = show()
        })
        val kinds = findViewById<ViewGroup>(R.id.picker_kinds)
        // Chips are added in KINDS order; each taps into choose() with its own kind.
        KINDS.forEach { (each, label) ->
            kinds.addView(sheetChip(this, getString(label), each == kind) { choose(each) }.also { chips[each] = it })
        }
        applyLiana(findViewById(R.id.picker_sheet))
        load()
    }

    /**
     * Shows a loading line, then a result or a failure that the retry button reruns. A list takes
     * priority; only when none came back does the sign-in check decide between signing in again
     * and the failure line.
     */
    private fun load() {
        line(getString(R.string.widget_loading), failed = false)
        scope.launch {
            // Re-read on every load, so a retry also picks up the widget's latest stored code.
            current = WigiArzState.code(getAppWidgetState(this@CurrencyPickerActivity, PreferencesGlanceStateDefinition, glanceId))
            repository.load()
            supported = repository.supported()
            when {
                supported != null -> show()
                // The fetch may have ended a session the server no longer accepts.
                !isSignedIn() -> signInAgain()
                else -> line(getString(R.string.wigiarz_list_failed), failed = true)
            }
        }
    }

    /**
     * Repaints every chip against the new kind and then filters the rows again.
     */
    private fun choose(chosen: CurrencyKind?) {
        kind = chosen
        chips.forEach { (each, chip) -> paintChip(chip, each == chosen) }
        // paintChip resets the typeface, so Liana goes back on after it.
        chips.values.forEach(::applyLiana)
        show()
    }

    /** Lists the supported currencies that match the kind and the search text. */
    private fun show() {
        val all = supported ?: return
        val shown = all.filterSupported(kind, search.text.toString())
        val rows = findViewById<LinearLayout>(R.id.picker_rows)
        rows.removeAllViews()
        val views = shown.map { currency ->
            row(if (currency.label == currency.key) currency.key else "${currency.label}\n${currency.key}", currency.key == current) {
                pick(currency.key)
            }.also(rows::addView)
        }
        // An empty match swaps the hint for the no-match message.
        line(getString(if (shown.isEmpty()) R.string.wigiarz_no_match else R.string.wigiarz_pick_hint), failed = false)
        // Icons fill in one by one; a new filter cancels the rest.
        iconsJob?.cancel()
        iconsJob = scope.launch {
            // The rows were built from shown in the same order, so zip pairs each currency with
            // its own row.
            shown.zip(views).forEach { (currency, view) ->
                repository.fetchIcon(currency.key)
                // A missing icon leaves only that row without one.
                val icon = repository.data.value.iconOf(currency.key) ?: return@forEach
                // The start drawable is the radio mark the row was built with; it is kept, and the
                // icon goes at the end.
                val radio = view.compoundDrawablesRelative[0]
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(radio, null, BitmapDrawable(resources, icon), null)
            }
        }
    }

    /** Stores the code on this widget, redraws it and syncs its quote; the sheet closes at once. */
    private fun pick(code: String) {
        val glanceId = glanceId
        // Runs outside the activity's scope, which finish() cancels.
        Widgets.launch(this) { context ->
            updateAppWidgetState(context, glanceId) { WigiArzState.writeCode(it, code) }
            // The redraw comes before the sync, so the new currency shows at once with whatever
            // data is on hand.
            WigiArzSingleWidget().update(context, glanceId)
            CurrencySyncWorker.syncNow(context)
        }
        finish()
    }

    companion object {
        /** The widget id travels as the extra widgets' own configure screens use. */
        private val WIDGET = ActionParameters.Key<Int>(AppWidgetManager.EXTRA_APPWIDGET_ID)

        /**
         * This list sets the chip order, with all kinds first.
         */
        private val KINDS = listOf(
            null to R.string.wigiarz_kind_all,
            CurrencyKind.CURRENCY to R.string.wigiarz_kind_currency,
            CurrencyKind.COIN to R.string.wigiarz_kind_coin,
            CurrencyKind.CRYPTO to R.string.wigiarz_kind_crypto,
        )

        fun open(widgetId: Int): Action = actionStartActivity<CurrencyPickerActivity>(
            parameters = actionParametersOf(WIDGET to widgetId),
        )
    }
}
