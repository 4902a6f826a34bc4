package com.lantavo.app.widgets.core

/**
 * The mood editing window: today and the [BACKLOG_DAYS] days before it may be
 * logged; the future is never editable.
 */
object MoodWindow {

    /** How far back a mood may be logged. */
    const val BACKLOG_DAYS = 7

    /** Whether [jdn] may be logged when the user's day is [today]. */
    fun isEditable(jdn: Int, today: Int): Boolean = jdn in (today - BACKLOG_DAYS)..today
}
