/*
 * Registers the heatmap variant by handing HabitReceiver a HabitsHeatmapWidget to render.
 */
package com.lantavo.app.widgets.habits.variants

import androidx.glance.appwidget.GlanceAppWidget
import com.lantavo.app.widgets.habits.HabitReceiver

class HabitsHeatmapReceiver : HabitReceiver() {
    override val glanceAppWidget: GlanceAppWidget = HabitsHeatmapWidget()
}
