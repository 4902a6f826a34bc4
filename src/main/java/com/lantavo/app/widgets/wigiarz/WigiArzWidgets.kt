package com.lantavo.app.widgets.wigiarz

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.core.WidgetFamily
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository
import com.lantavo.app.widgets.wigiarz.variants.WigiArzPricesWidget
import com.lantavo.app.widgets.wigiarz.variants.WigiArzSingleWidget
import com.lantavo.app.widgets.wigiarz.work.CurrencySyncWorker

/** Currency rate widgets — see [CurrencyRepository]. */
object WigiArzWidgets : WidgetFamily() {
    /**
     * The getter builds new widget instances on each read.
     */
    override val widgets: List<GlanceAppWidget>
        get() = listOf<GlanceAppWidget>(WigiArzPricesWidget(), WigiArzSingleWidget())

    override suspend fun onSessionChanged(context: Context) {
        // With no session, the repository is cleared rather than synced.
        if (SessionStore.current(context) == null) {
            CurrencyRepository.get(context).clear()
        } else {
            // Pull whatever this account's widgets need immediately on sign-in.
            CurrencySyncWorker.syncNow(context)
        }
        // Runs on both branches so every widget redraws for the new session state.
        updateAll(context)
    }

    // Which currency each already-placed "single" instance shows.
    // Reads per-widget Glance state (see [WigiArzState]), stored keyed by GlanceId
    // rather than a single global value.
    suspend fun singleCodes(context: Context): Set<String> {
        val manager = GlanceAppWidgetManager(context)
        // Instances without a stored code are dropped, and two widgets showing the same currency
        // yield one entry.
        return manager.getGlanceIds(WigiArzSingleWidget::class.java).mapNotNull { glanceId ->
            val prefs = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
            WigiArzState.code(prefs)
        }.toSet()
    }

    suspend fun onCodesChanged(context: Context, codes: List<String>) {
        // Codes are saved whether or not any widget is placed.
        CurrencyRepository.get(context).setCodes(codes)
        // Syncing only runs when a wigiarz widget is placed; re-rendering
        // still runs either way so the remaining widgets reflect the new codes.
        if (anyPlaced(context)) {
            CurrencySyncWorker.syncNow(context)
        }
        updateAll(context)
    }
}
