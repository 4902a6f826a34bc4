package com.lantavo.app.widgets.mood.utils

import com.lantavo.app.widgets.core.Jalaali
import com.lantavo.app.widgets.core.JalaliMonth

fun periodStart(period: MoodPeriod, today: Int): Int = when (period) {
	MoodPeriod.MONTH -> JalaliMonth.containing(today).firstDay
	// An offset of 0 makes today the week's first day.
	MoodPeriod.WEEK -> today - Jalaali.weekdayFromSaturday(today)
}
