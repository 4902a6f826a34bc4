package com.lantavo.app.widgets.habits.utils

/** Fill level of one heat map cell. */
enum class HeatLevel { NONE, PART, DONE, FUTURE }
