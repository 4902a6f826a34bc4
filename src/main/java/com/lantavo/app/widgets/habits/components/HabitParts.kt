/*
 * Draws the habit widget's two fallback screens inside WidgetFrame. The empty screen shows art, a
 * title and a body, and by default opens the app's habits screen. The failure screen shows a
 * message and a pill-shaped retry button that runs the reload callback. Padding, image and text
 * sizes all scale with the widget size but are capped, so they stop growing on large widgets.
 */
package com.lantavo.app.widgets.habits.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size

import com.lantavo.app.R
import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.WidgetFrame
import com.lantavo.app.widgets.core.openApp

/**
 * The caller may pass another action to replace the default that opens the habits screen; it is
 * handed to the frame.
 */
@Composable
fun EmptyState(
    size: Dp,
    names: HabitNames,
    title: String,
    body: String,
    action: Action = openApp(AppScreen.HABITS),
) {
    // Padding is 8% of size, e.g. 8.dp for a 100.dp widget.
    WidgetFrame(
        padding = size * PADDING,
        action = action,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For size 100.dp the art is min(40.dp, 52.dp) = 40.dp; from 130.dp upward it stays at
        // 52.dp.
        Image(
            provider = ImageProvider(R.drawable.habits_empty_art),
            contentDescription = null,
            modifier = GlanceModifier.size(minOf(size * 0.40f, 52.dp)),
        )
        Spacer(GlanceModifier.height(4.dp))
        FontText(title, R.font.liana_bold, WidgetColors.fgStrong, minOf(size * 0.13f, 12.dp))
        FontText(body, R.font.liana_medium, WidgetColors.fgStrong, minOf(size * 0.11f, 10.dp), alpha = WidgetColors.MUTED_OPACITY)
    }
}

@Composable
fun FailedState(size: Dp, names: HabitNames) {
    // The height caps at 26.dp from about 90.dp of size. It also sets the horizontal padding, 0.55
    // of the height, so the pill keeps its proportions.
    val buttonHeight = minOf(size * 0.29f, 26.dp)
    WidgetFrame(padding = size * PADDING, verticalAlignment = Alignment.CenterVertically) {
        FontText(names.failedTitle, R.font.liana_bold, WidgetColors.fgStrong, minOf(size * 0.13f, 12.dp))
        FontText(names.failedBody, R.font.liana_medium, WidgetColors.fgStrong, minOf(size * 0.11f, 10.dp), alpha = WidgetColors.MUTED_OPACITY)
        Spacer(GlanceModifier.height(4.dp))
        // Tapping the pill runs reloadHabits(), and the label is centred within the button height.
        Box(
            modifier = GlanceModifier
                .height(buttonHeight)
                .padding(horizontal = buttonHeight * 0.55f)
                .background(ImageProvider(R.drawable.widget_brand_fill_pill))
                .clickable(reloadHabits()),
            contentAlignment = Alignment.Center,
        ) {
            FontText(
                names.retry,
                R.font.liana_bold,
                WidgetColors.brand,
                minOf(size * 0.12f, 11.dp),
            )
        }
    }
}

// Triggers ReloadHabitsAction to load the habits again.
fun reloadHabits(): Action = actionRunCallback<ReloadHabitsAction>()

/**
 * This fraction of size is the frame padding in both states.
 */
private const val PADDING = 0.08f
