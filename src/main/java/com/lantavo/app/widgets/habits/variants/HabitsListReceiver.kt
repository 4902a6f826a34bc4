/*
 * Connects the home-screen widget receiver to HabitsListWidget, which draws the habits list.
 */
package com.lantavo.app.widgets.habits.variants

import androidx.glance.appwidget.GlanceAppWidget

import com.lantavo.app.widgets.habits.HabitReceiver

class HabitsListReceiver : HabitReceiver () { override val glanceAppWidget: GlanceAppWidget = HabitsListWidget () }
