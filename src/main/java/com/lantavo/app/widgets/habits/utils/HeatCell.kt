package com.lantavo.app.widgets.habits.utils

/** One cell of a heat map. `level` steps up with how much of that day got done. */
data class HeatCell(val level: HeatLevel, val isToday: Boolean)
