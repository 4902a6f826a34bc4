/*
 * Renders two Glance placeholder states for the currency widget, each inside a WidgetFrame whose
 * tap action is the caller's action or, if none is given, openApp for the current LocalAppScreen.
 * EmptyState shows a round plus badge, a title taken from names and body text supplied by the
 * caller. FailedState shows a failure title and body from names, followed by a pill-shaped retry
 * control with its own click action. Text and control sizes are a fraction of the widget size,
 * capped by a fixed dp ceiling through minOf, so they shrink on small widgets and stop growing on
 * large ones.
 */
package com.lantavo.app.widgets.wigiarz.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import com.lantavo.app.R
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.WidgetFrame
import com.lantavo.app.widgets.core.LocalAppScreen
import com.lantavo.app.widgets.core.openApp

/**
 * Frame padding as a fraction of size, uncapped: a 100.dp widget gets 8.dp of padding in both
 * states.
 */
private const val PADDING = 0.08f
/**
 * Used only for the EmptyState body text size.
 */
private const val SMALL = 0.105f

@Composable
fun EmptyState(
    size: Dp,
    names: CurrencyNames,
    body: String,
    action: Action? = null
) {
    // The badge is 26% of the size, capped at 40.dp: 100.dp gives 26.dp, and 200.dp gives 52.dp,
    // which is capped to 40.dp.
    val addButtonSize = minOf(size * 0.26f, 40.dp)

    // A null action falls back to opening the app on the screen in LocalAppScreen.
    WidgetFrame(
        padding = size * PADDING,
        action = action ?: openApp(LocalAppScreen.current),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A square of addButtonSize with a circle drawable behind it, so it appears round; the
        // plus glyph is 60% of that side.
        Box(
            modifier = GlanceModifier
                .width(addButtonSize)
                .height(addButtonSize)
                .background(ImageProvider(R.drawable.widget_brand_fill_circle)),
            contentAlignment = Alignment.Center
        ) {
            FontText(
                text = "+",
                font = R.font.liana_black,
                color = WidgetColors.brand,
                size = addButtonSize * 0.6f,
                lineHeight = 1f,
            )
        }

        Spacer(GlanceModifier.height(4.dp))

        FontText(
            text = names.emptyTitle,
            font = R.font.liana_bold,
            color = WidgetColors.fgStrong,
            size = minOf(size * 0.13f, 12.dp),
        )

        // The factor works out to 0.11 of size, so 80.dp gives 8.8.dp; the 10.dp cap applies from
        // about 91.dp.
        FontText(
            text = body,
            font = R.font.liana_medium,
            color = WidgetColors.fgStrong,
            size = minOf(size * SMALL + size * 0.005f, 10.dp),
            alpha = WidgetColors.MUTED_OPACITY,
        )
    }
}

@Composable
fun FailedState(
    size: Dp,
    names: CurrencyNames,
    action: Action? = null
) {
    // btnH sets both the pill height and its side padding (0.55×): at the 26.dp cap, each side
    // gets 14.3.dp.
    val btnH = minOf(size * 0.29f, 26.dp)
    WidgetFrame(
        padding = size * PADDING,
        action = action ?: openApp(LocalAppScreen.current),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FontText(
            text = names.failedTitle,
            font = R.font.liana_bold,
            color = WidgetColors.fgStrong,
            size = minOf(size * 0.13f, 12.dp),
        )
        FontText(
            text = names.failedBody, font = R.font.liana_medium,
            color = WidgetColors.fgStrong,
            size = minOf(size * 0.11f, 10.dp),
            alpha = WidgetColors.MUTED_OPACITY
        )
        Spacer(GlanceModifier.height(4.dp))
        // Pill-shaped retry button that triggers a currency sync
        Box(
            modifier = GlanceModifier
                .height(btnH)
                .padding(horizontal = btnH * 0.55f)
                .background(ImageProvider(R.drawable.widget_brand_fill_pill))
                .clickable(retryCurrencies()),
            contentAlignment = Alignment.Center
        ) {
            FontText(
                text = names.retry, font = R.font.liana_bold,
                color = WidgetColors.brand,
                size = minOf(size * 0.12f, 11.dp),
                lineHeight = 1f,
            )
        }
    }
}
