/*
 * Draws the to-do widget's empty and failure screens with sizes scaled from the widget's side
 * length, each capped at a fixed dp ceiling. EmptyState wraps EmptyArt in a frame whose click
 * opens the app's to-do screen. FailedState shows the failure text and a retry pill. Clicking the
 * pill runs ReloadTodosAction through reloadTodos. Both frames use PADDING as their padding
 * fraction.
 */
package com.lantavo.app.widgets.todos.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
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
 * Fraction of the side length used as frame padding; a 100.dp side gives 8.dp.
 */
private const val PADDING = 0.08f

@Composable
internal fun EmptyState(side: Dp, title: String, body: String) {
    WidgetFrame(
        side * PADDING,
        action = openApp(AppScreen.TODOS),
        verticalAlignment = Alignment.CenterVertically,
    ) { EmptyArt(side, title, body) }
}

@Composable
internal fun EmptyArt(side: Dp, title: String, body: String) {
    // The art is 40% of the side, capped at 52.dp: a 100.dp side gives 40.dp and a 200.dp side
    // gives 52.dp. It has no content description.
    Image(
        ImageProvider(R.drawable.todo_empty_art),
        null,
        modifier = GlanceModifier.size(minOf(side * 0.40f, 52.dp)),
    )
    Spacer(GlanceModifier.height(4.dp))
    // The title is 13% of the side, capped at 12.dp, so every side above about 92.dp renders it at
    // 12.dp.
    FontText(title, R.font.liana_bold, WidgetColors.fgStrong, size = minOf(side * 0.13f, 12.dp))
    FontText(
        body,
        R.font.liana_medium,
        WidgetColors.fgStrong,
        size = minOf(side * 0.11f, 10.dp),
        alpha = WidgetColors.MUTED_OPACITY,
    )
}

@Composable
internal fun FailedState(side: Dp, names: TodoNames) {
    // The pill is 29% of the side tall, capped at 26.dp, and its horizontal padding is 55% of that
    // height; an 80.dp side gives a 23.2.dp pill with 12.76.dp of padding on each side.
    val pillHeight = minOf(side * 0.29f, 26.dp)
    // Unlike EmptyState, no action is passed, so the retry pill is the only click target set here.
    WidgetFrame(side * PADDING, verticalAlignment = Alignment.CenterVertically) {
        FontText(names.failedTitle, R.font.liana_bold, WidgetColors.fgStrong, size = minOf(side * 0.13f, 12.dp))
        FontText(
            names.failedBody,
            R.font.liana_medium,
            WidgetColors.fgStrong,
            size = minOf(side * 0.11f, 10.dp),
            alpha = WidgetColors.MUTED_OPACITY,
        )
        Spacer(GlanceModifier.height(4.dp))
        Box(
            modifier = GlanceModifier
                .height(pillHeight)
                .padding(horizontal = pillHeight * 0.55f)
                .background(ImageProvider(R.drawable.widget_brand_fill_pill))
                .clickable(reloadTodos()),
            contentAlignment = Alignment.Center,
        ) {
            FontText(
                names.retry,
                R.font.liana_bold,
                WidgetColors.brand,
                size = minOf(side * 0.12f, 11.dp),
            )
        }
    }
}

/**
 * Builds a run-callback action for ReloadTodosAction with an empty parameter set.
 */
internal fun reloadTodos(): Action =
    actionRunCallback<ReloadTodosAction>(actionParametersOf())
