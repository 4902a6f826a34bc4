package com.lantavo.app.widgets.calendar.variants

import androidx.glance.unit.ColorProvider

import com.lantavo.app.widgets.core.WidgetColors

internal class TodayFace(
    val weekday: String,
    val day: String,
    val month: String,
    val year: String,
    val isHoliday: Boolean,
) {
    /** Day number in the danger color on a holiday; weekday in dimmed ink. */
    val numberColor = if (isHoliday) WidgetColors.danger else WidgetColors.fgStrong
    /**
     * Only the day number reacts to holidays; the weekday's ink and opacity stay fixed.
     */
    val weekdayColor = WidgetColors.fgStrong
    val weekdayOpacity = WidgetColors.MUTED_OPACITY
}
