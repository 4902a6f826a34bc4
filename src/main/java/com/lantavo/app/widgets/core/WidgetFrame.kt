package com.lantavo.app.widgets.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding

import com.lantavo.app.R

/**
 * Background frame for a `GlanceAppWidget.provideGlance` body.
 *
 * @param action              Tap handler. Defaults to [openApp] for the current
 *                            [LocalAppScreen].
 * @param horizontalAlignment Horizontal alignment of the column's children.
 * @param verticalAlignment   Vertical alignment of the column's children.
 * @param showBackground      Pass `false` to omit the background drawable.
 * @param backgroundResId     Drawable resource id used as the widget's
 *                            background when [showBackground] is true.
 */
@Composable
fun WidgetFrame(
    padding: Dp,
    showBackground: Boolean = true,
    backgroundResId: Int = R.drawable.widget_frame,
    action: Action = openApp(LocalAppScreen.current),
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters here. Background and clickable come before padding, so the drawable
    // and the tap target cover the full widget area, padding included.
    val modifier = GlanceModifier
        .fillMaxSize()
        .appWidgetBackground()
        .let {
            // When showBackground is false, only the drawable is skipped. The frame stays a
            // full-size, clickable background element.
            if (showBackground) it.background(ImageProvider(backgroundResId))
            else it
        }
        .clickable(action)
        .padding(padding)

    // Children are placed inside the padded area, using the caller's alignment.
    Column(
        modifier = modifier,
        verticalAlignment = verticalAlignment,
        horizontalAlignment = horizontalAlignment,
        content = content,
    )
}
