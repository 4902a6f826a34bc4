package com.lantavo.app.widgets.habits.utils

/** What a tap on `+` does to the count today. */
data class HabitStep(
    /** What to add — 0 when the tap does not raise the count at all. */
    val amount: Int,
    /** A limit the count may not pass, if any. */
    val ceiling: Int? = null,
)
