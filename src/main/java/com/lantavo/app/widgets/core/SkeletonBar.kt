/*
 * Draws a fixed-size placeholder bar by sizing an empty Spacer and painting it with a skeleton
 * drawable, using the dot-shaped one when circle is true.
 */
package com.lantavo.app.widgets.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width

import com.lantavo.app.R

/**
 * A drawable-backed placeholder bar; [circle] selects the dot-shaped skeleton drawable.
 */
@Composable
fun SkeletonBar(width: Dp, height: Dp, circle: Boolean = false) {
    // The Spacer has no content of its own, so the background drawable fills exactly the given
    // width by height.
    Spacer(
        modifier = GlanceModifier
            .width(width).height(height)
            .background(
                ImageProvider(if (circle) R.drawable.widget_skeleton_dot else R.drawable.widget_skeleton)
            ),
    )
}
