package com.lantavo.app.widgets.calendar.components

import android.content.res.Resources
import com.lantavo.app.R
import com.lantavo.app.widgets.core.Jalaali
import androidx.compose.runtime.Composable
import androidx.glance.LocalContext

/**
 * Month and weekday names resolved from string resources.
 */
class CalendarNames(resources: Resources) {
    /**
     * Indexed by month - 1, so entry 0 is the first month.
     */
    private val jalaliMonths = resources.getStringArray(R.array.calendar_jalali_months)
    /**
     * Entry 0 must be Saturday to match weekdayFromSaturday.
     */
    private val weekdays = resources.getStringArray(R.array.calendar_weekdays)

    /** @param month 1..12 */
    fun month(month: Int): String = jalaliMonths[month - 1]

    /** @param jdn any day number; weekday is derived (Saturday = 0). */
    fun weekday(jdn: Int): String = weekdays[Jalaali.weekdayFromSaturday(jdn)]
}

@Composable
fun calendarNames(): CalendarNames {
    val resources = LocalContext.current.resources
    // No remember: each call constructs a fresh instance and rereads both arrays.
    return CalendarNames(resources)
}
