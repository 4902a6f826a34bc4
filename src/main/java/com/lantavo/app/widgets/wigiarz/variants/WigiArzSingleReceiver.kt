package com.lantavo.app.widgets.wigiarz.variants

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget

import com.lantavo.app.widgets.core.TrackedWidgetReceiver
import com.lantavo.app.widgets.wigiarz.work.CurrencySyncWorker

/**
 * Receiver for the single-currency Wigi Arz widget (Pro, see [com.lantavo.app.widgets.core.ProWidgets]).
 * It shares the periodic refresh with the price list.
 */
class WigiArzSingleReceiver : TrackedWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = WigiArzSingleWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        CurrencySyncWorker.schedule(context)
    }

    /** The last single widget went; a placed price list still keeps the refresh running. */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        CurrencySyncWorker.cancelWhenUnused(context)
    }
}
