package com.lantavo.app.widgets.calendar.variants

/**
 * Line sizes of a stacked face, as shares of its size.
 */
internal class FaceSizes(val weekday: Float, val number: Float, val monthAndYear: Float) {
    /** Height of the three lines together, each at its line height. */
    val textHeight = (weekday + monthAndYear) * 1.2f + number * 1.05f
}
