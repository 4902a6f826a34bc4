@file:JvmName("CalendarNamesKt")

package com.lantavo.app.widgets.calendar.components

import androidx.compose.runtime.Composable
import androidx.glance.LocalContext

@Composable
fun calendarNames(): CalendarNames {
    val resources = LocalContext.current.resources
    // No remember: each call constructs a fresh instance and rereads both arrays.
    return CalendarNames(resources)
}
