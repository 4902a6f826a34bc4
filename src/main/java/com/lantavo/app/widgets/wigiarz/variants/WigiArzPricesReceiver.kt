package com.lantavo.app.widgets.wigiarz.variants

import androidx.glance.appwidget.GlanceAppWidget

import com.lantavo.app.widgets.wigiarz.WigiArzReceiver

/** Receiver for the Wigi Arz price list. */
class WigiArzPricesReceiver : WigiArzReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WigiArzPricesWidget()
}
