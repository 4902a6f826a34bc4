package com.lantavo.app.widgets.core

import android.view.View
import androidx.compose.runtime.Composable
import androidx.glance.LocalContext
import androidx.glance.layout.Alignment

/**
 * Reads the direction from the Glance context's configuration, so it follows the layout direction
 * in effect when the widget is composed.
 */
@Composable
private fun layoutIsRightToLeft(): Boolean =
    LocalContext.current.resources.configuration
        .layoutDirection == View.LAYOUT_DIRECTION_RTL

/**
 * These items in reading order for the current layout: reversed on an LTR device, as-is on an
 * RTL one.
 */
@Composable
fun <T> List<T>.inReadingOrder(): List<T> =
    if (layoutIsRightToLeft()) this else reversed()

/**
 * The horizontal alignment that reads as the leading edge for the current layout: end on
 * an LTR device, start on an RTL one.
 */
@Composable
fun readingStart(): Alignment.Horizontal =
    if (layoutIsRightToLeft()) {
        Alignment.Horizontal.Start
    } else {
        // LTR and RTL map to opposite edges, so this and readingEnd must always return different
        // values.
        Alignment.Horizontal.End
    }

/** The horizontal alignment that reads as the trailing edge — the opposite of [readingStart]. */
@Composable
fun readingEnd(): Alignment.Horizontal =
    if (layoutIsRightToLeft()) {
        Alignment.Horizontal.End
    } else {
        Alignment.Horizontal.Start
    }
