package com.lantavo.app.widgets.todos.variants

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer

// Row content that pushes the following items to the end of the row.
internal object ComposableSingletonsTodosListWidgetKt {
  /**
   * Both spacers take the row's leftover width, so later items end up at the row's end.
   */
  val weightSpacerA: @Composable RowScope.() -> Unit = {
    Spacer(GlanceModifier.defaultWeight())
  }

  /**
   * Same content as weightSpacerA.
   */
  val weightSpacerB: @Composable RowScope.() -> Unit = {
    Spacer(GlanceModifier.defaultWeight())
  }
}
