/*
 * Draws the widget's no-session placeholder, scaling its parts to the size Glance reports for the
 * widget. The shorter side sets the icon and text sizes, each with a cap, while the width and
 * height thresholds choose between the long and short title and decide whether the body line
 * appears. With onImage the frame drops its background and the icon and colours switch to the
 * variants for an image.
 */
package com.lantavo.app.widgets.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.layout.Alignment
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import com.lantavo.app.R

/**
 * Below this width the short title is used.
 */
private val NARROW = 110.dp
/**
 * Both width and height must reach this for the body line to show.
 */
private val ROOMY = 120.dp

/**
 * Shown in place of a widget's data while there is no session: a sign-in icon, a title, and —
 * when there is room to spare — a body line.
 */
@Composable
fun SignInPrompt(onImage: Boolean = false) {
    val size = LocalSize.current
    val context = LocalContext.current
    val shorter = minOf(size.width, size.height)
    val titleIsWide = size.width >= NARROW
    val hasRoomForBody = size.width >= ROOMY && size.height >= ROOMY
    WidgetFrame(
        padding = 10.dp,
        showBackground = !onImage,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is 30% of the shorter side, capped at 28 dp: an 80 dp side gives 24 dp, a 200
        // dp side gives 28 dp.
        Image(
            provider =
                ImageProvider(
                    if (onImage) R.drawable.ic_widget_sign_in_on_image else R.drawable.ic_widget_sign_in,
                ),
            contentDescription = null,
            modifier = GlanceModifier.size(minOf(shorter * 0.30f, 28.dp)),
        )
        Spacer(modifier = GlanceModifier.height(4.dp))
        WidgetText(
            text = context.getString(if (titleIsWide) R.string.widget_sign_in_title else R.string.widget_sign_in_short),
            color = if (onImage) WidgetColors.imageFg else WidgetColors.fgStrong,
            size = asTextSize(minOf(shorter * 0.17f, 15.dp)),
            weight = FontWeight.Bold,
            maxLines = 2,
        )
        if (hasRoomForBody) {
            WidgetText(
                text = context.getString(R.string.widget_sign_in_body),
                color = if (onImage) WidgetColors.imageFgMuted else WidgetColors.fgMuted,
                size = asTextSize(minOf(shorter * 0.10f, 12.dp)),
                maxLines = 2,
            )
        }
    }
}
