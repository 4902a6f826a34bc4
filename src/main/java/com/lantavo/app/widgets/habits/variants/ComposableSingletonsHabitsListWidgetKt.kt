package com.lantavo.app.widgets.habits.variants

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer

// Weighted spacers for habit list rows; `defaultWeight()` is only available in a `RowScope`.
internal val weightSpacer1: @Composable (RowScope.() -> Unit) =
    {
        Spacer(GlanceModifier.defaultWeight())
    }
/**
 * Same body as weightSpacer1; every weighted spacer in a row takes an equal share of the leftover
 * width.
 */
internal val weightSpacer2: @Composable (RowScope.() -> Unit) =
    {
        Spacer(GlanceModifier.defaultWeight())
    }
