package com.lantavo.app.widgets.habits.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider

import com.lantavo.app.R
import com.lantavo.app.widgets.core.inReadingOrder
import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.utils.HabitColor
import com.lantavo.app.widgets.habits.utils.HabitWeekDay

// Paint alpha for the smallest non-zero share of the goal.
private const val FAINTEST = 0.35f

/**
 * One cell per day in [days], drawn in [habit]'s color and laid out in
 * reading order.
 */
@Composable
fun HabitWeekCells(habit: Habit, days: List<HabitWeekDay>, cellSize: Dp, spacing: Dp) {
    // Full-opacity tint, used only for the today outline.
    val color = habitColor(habit)
    // Built as lambdas so inReadingOrder can reorder cells before any is emitted. Each slot is
    // cellSize + spacing wide, with spacing/2 padding per side, leaving cellSize drawn: 16dp cells
    // and 4dp spacing give 20dp slots and 4dp between cells.
    val cells = days.map<HabitWeekDay, @Composable RowScope.() -> Unit> { day ->
        { WeekCell(day, habit, color, GlanceModifier.width(cellSize + spacing).height(cellSize).padding(horizontal = spacing / 2)) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) { cells.inReadingOrder().forEach { it() } }
}

/**
 * One day: the base cell (lighter for future days), a paint layer whose alpha
 * follows the day's share of the goal, and an outline on today in the habit
 * color.
 */
@Composable
private fun WeekCell(day: HabitWeekDay, habit: Habit, color: Int, modifier: GlanceModifier) {
    val fraction = day.share(habit.goal)
    val tint = ColorFilter.tint(ColorProvider(Color(color)))
    // Box stacks children in order: base, then paint, then today's outline on top.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Image(
            // Future days use the lighter cell.
            provider = ImageProvider(if (day.isFuture) R.drawable.habit_cell_future else R.drawable.habit_cell),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
        )
        // A zero share draws no paint layer, leaving only the base cell.
        if (fraction > 0f) {
            // Faint for a small share, solid once done.
            val paintAlpha = if (day.isDone) 1f else FAINTEST + (1f - FAINTEST) * fraction
            Image(
                provider = ImageProvider(R.drawable.habit_cell_paint),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                colorFilter = ColorFilter.tint(ColorProvider(Color(HabitColor.withAlpha(color, paintAlpha)))),
            )
        }
        if (day.isToday) {
            Image(
                provider = ImageProvider(R.drawable.habit_cell_today),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                colorFilter = tint,
            )
        }
    }
}
