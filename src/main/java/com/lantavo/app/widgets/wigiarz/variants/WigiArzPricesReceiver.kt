package com.lantavo.app.widgets.wigiarz.variants

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget

import com.lantavo.app.widgets.core.TrackedWidgetReceiver
import com.lantavo.app.widgets.wigiarz.work.CurrencySyncWorker

/**
 * Receiver for the Wigi Arz price list. The periodic refresh starts with the first one placed and
 * stops once no Wigi Arz widget of either kind is left.
 */
class WigiArzPricesReceiver : TrackedWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = WigiArzPricesWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        CurrencySyncWorker.schedule(context)
    }

    /** The last price list went; a placed single widget still keeps the refresh running. */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        CurrencySyncWorker.cancelWhenUnused(context)
    }
}
