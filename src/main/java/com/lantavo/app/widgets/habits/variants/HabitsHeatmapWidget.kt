/*
 * Renders one pinned habit as a heat map of week columns sized to fit the widget. Content checks
 * the pro state, then the data state, and only then looks up the habit whose id matches
 * HabitState.currentId(). heatFit turns the widget size and scale into a week count and cell size,
 * and both Heatmap and Loading use it, so the skeleton grid takes the same space as the real one.
 */
package com.lantavo.app.widgets.habits.variants

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.LocalSize
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.ProLocked
import com.lantavo.app.widgets.core.ProState
import com.lantavo.app.widgets.core.isoDate
import com.lantavo.app.widgets.core.proState
import com.lantavo.app.widgets.core.widgetId
import com.lantavo.app.widgets.habits.HabitState
import com.lantavo.app.widgets.habits.HabitWidget
import com.lantavo.app.widgets.habits.components.EmptyState
import com.lantavo.app.widgets.habits.components.FailedState
import com.lantavo.app.widgets.habits.components.habitNames
import com.lantavo.app.widgets.habits.data.HabitListState
import com.lantavo.app.widgets.habits.data.HabitsData
import com.lantavo.app.widgets.habits.picker.HabitPickerActivity
import com.lantavo.app.widgets.habits.utils.habitHeatmapScale
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import com.lantavo.app.R
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.SkeletonBar
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.WidgetFrame
import com.lantavo.app.widgets.core.inReadingOrder
import com.lantavo.app.widgets.core.readingStart
import com.lantavo.app.widgets.habits.components.HEATMAP_MARGIN
import com.lantavo.app.widgets.habits.components.HabitHeatmapImage
import com.lantavo.app.widgets.habits.components.HabitLogButton
import com.lantavo.app.widgets.habits.components.HabitNames
import com.lantavo.app.widgets.habits.components.HabitTileImage
import com.lantavo.app.widgets.habits.components.habitColor
import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.utils.HabitDay
import com.lantavo.app.widgets.habits.utils.HabitHeatmap
import com.lantavo.app.widgets.habits.utils.HeatFit

class HabitsHeatmapWidget : HabitWidget() {

    @Composable
    override fun Content(data: HabitsData) {
        val size   = LocalSize.current
        val width  = size.width
        val height = size.height
        val names  = habitNames()
        // scale comes from the raw dp values of the widget size; side is the shorter edge, used by
        // the square locked, failed and empty states.
        val scale  = habitHeatmapScale(width.value, height.value)
        val side   = minOf(width, height)
        val pick   = HabitPickerActivity.open(widgetId())

        val pro = proState()
        // A free user sees the lock screen and an unknown pro state shows the skeleton, so the
        // habit data is not read in either case.
        if (pro == ProState.FREE) { ProLocked(side); return }
        if (pro == ProState.UNKNOWN) { Loading(width, height, scale); return }

        // The data lookup gets today as an ISO date string, while the grid later takes the raw day
        // number from CalendarClock.
        val today = isoDate(CalendarClock.todayJdn())

        val state  = data.state(today)
        val pinned = HabitState.currentId()
        when (state) {
            HabitListState.Failed  -> FailedState(side, names)
            HabitListState.Loading -> Loading(width, height, scale)

            is HabitListState.Loaded -> {
                // No match, including a pinned id missing from the loaded list, falls through to
                // the pick prompt, whose click opens the picker for this widget.
                val habit  = state.habits.firstOrNull { it.id == pinned }

                if (habit == null) {
                    EmptyState(side, names, names.pickEmptyTitle, names.pickEmptyBody, action = pick)
                    return
                }

                Heatmap(habit, data.calendarOf(habit.id), width, height, scale, names, pick)
            }
        }
    }
}

/**
 * Base sizes in dp before scaling; ROWS is the seven cells of a week column and only sizes the
 * loading skeleton.
 */
private const val ROWS = 7
private const val PADDING = 14
private const val TILE = 46
private const val GAP = 3
private const val MAX_CELL = 22

/**
 * Reserved height is two paddings, the tile, 12dp·scale twice and both heat map margins, so at
 * scale 1 and 160dp high the grid gets 160 − 98dp minus two margins; width loses two paddings and
 * two margins. MAX_CELL is scaled as a plain number and fit.cell is read back as dp.
 */
private fun heatFit(width: Dp, height: Dp, scale: Float): HeatFit {
    val pad = PADDING.dp * scale
    val reserved = pad * 2f + TILE.dp * scale + 12.dp * scale * 2f + HEATMAP_MARGIN * 2f
    return HabitHeatmap.fit((width - pad * 2f - HEATMAP_MARGIN * 2f).value, (height - reserved).value, (GAP.dp * scale).value, MAX_CELL * scale)
}

@Composable
private fun Heatmap(
    habit: Habit,
    calendar: Map<String, HabitDay>,
    width: Dp,
    height: Dp,
    scale: Float,
    names: HabitNames,
    open: Action,
) {
    val pad = PADDING.dp * scale
    val tile = TILE.dp * scale
    val gap = GAP.dp * scale
    val fit = heatFit(width, height, scale)
    val cell = fit.cell.dp
    val grid = HabitHeatmap.grid(habit, calendar, CalendarClock.todayJdn(), fit.weeks)
    // Card content is trimmed on each side by its own padding and the
    // tile, spacer and symmetric log button beside the text.
    val textRoom = width - (pad * 2f) - (tile * 2f) - 10.dp * scale * 2f
    WidgetFrame(pad, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The row pieces are kept as lambdas so inReadingOrder can arrange the list before
            // each one is invoked inside the Row.
            listOf<@Composable RowScope.() -> Unit>(
                {
                    // Tile and text column both run the picker action; the log button is not given
                    // that action.
                    HabitTileImage(
                        habit,
                        habitColor(habit),
                        tile,
                        GlanceModifier.clickable(open),
                    )
                },
                { Spacer(GlanceModifier.width(10.dp * scale)) },
                {
                    Column(
                        modifier = GlanceModifier.defaultWeight().clickable(open),
                        horizontalAlignment = readingStart(),
                    ) {
                        // Both lines are capped at textRoom; at scale 1 and 250dp wide that is 250
                        // − 28 − 92 − 20 = 110dp.
                        FontText(habit.title, R.font.liana_bold, WidgetColors.fgStrong, 18.dp * scale, maxWidth = textRoom)
                        Spacer(GlanceModifier.height(3.dp * scale))
                        FontText(
                            names.goal(habit), R.font.liana_medium, WidgetColors.fgStrong, 12.dp * scale,
                            alpha = WidgetColors.MUTED_OPACITY, maxWidth = textRoom,
                        )
                    }
                },
                { Spacer(GlanceModifier.width(10.dp * scale)) },
                { HabitLogButton(habit, tile, names) },
            ).inReadingOrder().forEach { it() }
        }
        // Weighted spacers above and below split the leftover height, keeping the heat map
        // vertically centered below the header.
        Spacer(GlanceModifier.defaultWeight())
        Box(GlanceModifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            HabitHeatmapImage(grid, habitColor(habit), cell, gap)
        }
        Spacer(GlanceModifier.defaultWeight())
    }
}

@Composable
private fun Loading(width: Dp, height: Dp, scale: Float) {
    val pad = PADDING.dp * scale
    val gap = GAP.dp * scale
    val fit = heatFit(width, height, scale)
    val cell = fit.cell.dp
    WidgetFrame(pad, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The skeleton mirrors the header tile and two text lines but has no log-button
            // placeholder.
            listOf<@Composable RowScope.() -> Unit>(
                { SkeletonBar(TILE.dp * scale, TILE.dp * scale) },
                { Spacer(GlanceModifier.width(10.dp * scale)) },
                {
                    Column(horizontalAlignment = readingStart()) {
                        SkeletonBar(110.dp * scale, 16.dp * scale)
                        Spacer(GlanceModifier.height(6.dp * scale))
                        SkeletonBar(60.dp * scale, 11.dp * scale)
                    }
                },
            ).inReadingOrder().forEach { it() }
        }
        Spacer(GlanceModifier.defaultWeight())
        // The grid skeleton is weeks × 7 cells with gaps only between them: a 10dp cell, 3dp gap
        // and 12 weeks give 13·12 − 3 = 153dp wide and 13·7 − 3 = 88dp high.
        val step = cell + gap
        SkeletonBar(step * fit.weeks - gap, step * ROWS - gap)
        Spacer(GlanceModifier.defaultWeight())
    }
}
