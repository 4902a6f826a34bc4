package com.lantavo.app.widgets.wigiarz.variants

import androidx.glance.appwidget.GlanceAppWidget

import com.lantavo.app.widgets.wigiarz.WigiArzReceiver

/** Receiver for the single-currency Wigi Arz widget (Pro, see [com.lantavo.app.widgets.core.ProWidgets]). */
class WigiArzSingleReceiver : WigiArzReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WigiArzSingleWidget()
}
