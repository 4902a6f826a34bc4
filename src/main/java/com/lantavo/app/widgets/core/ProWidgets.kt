package com.lantavo.app.widgets.core

/**
 * Receiver class names of the widgets that need pro.
 */
object ProWidgets {
    /**
     * Fully qualified names, so renaming or moving a receiver class breaks the match.
     */
    val receivers: Set<String> = setOf(
        "com.lantavo.app.widgets.habits.variants.HabitsHeatmapReceiver",
        "com.lantavo.app.widgets.wigiarz.variants.WigiArzSingleReceiver",
    )
}
