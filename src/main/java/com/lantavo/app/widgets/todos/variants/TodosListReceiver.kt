package com.lantavo.app.widgets.todos.variants

import androidx.glance.appwidget.GlanceAppWidget

import com.lantavo.app.widgets.todos.TodoReceiver

class TodosListReceiver : TodoReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TodosListWidget()
}
