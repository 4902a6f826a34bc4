package com.lantavo.app.widgets.habits.utils

/** How many weeks of history to show, and how big to make each cell to fit. */
data class HeatFit(val weeks: Int, val cell: Float)
