package com.lantavo.app.widgets.core

/** One of the four logged moods, in scale order from low to high. */
enum class Mood(val value: String) {
    /**
     * Declaration order is the scale order, so reordering changes ordinal comparisons.
     */
    SAD("sad"),
    NORMAL("normal"),
    HAPPY("happy"),
    EXCITED("excited");

    /**
     * Matching is exact and case-sensitive. A null value gives null.
     */
    companion object {
        /** The mood for a stored level token, or null if unknown. */
        fun of(value: String?): Mood? =
            entries.firstOrNull { it.value == value }
    }
}
