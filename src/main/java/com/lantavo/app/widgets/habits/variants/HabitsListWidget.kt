/*
 * Draws the habits list widget. Content picks a loading, failed, empty or list view from the
 * data's state for today's date. The list view stacks a header row over a lazy column of habit
 * rows. The widget width and a scale factor from habitListScale set every size. Each row's parts,
 * and the header's, are built as lambdas in start-to-end order and passed through inReadingOrder
 * before they are emitted.
 */
package com.lantavo.app.widgets.habits.variants

import androidx.compose.runtime.Composable
import androidx.glance.LocalSize

import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.isoDate
import com.lantavo.app.widgets.habits.HabitWidget
import com.lantavo.app.widgets.habits.components.EmptyState
import com.lantavo.app.widgets.habits.components.FailedState
import com.lantavo.app.widgets.habits.components.habitNames
import com.lantavo.app.widgets.habits.data.HabitListState
import com.lantavo.app.widgets.habits.data.HabitsData
import com.lantavo.app.widgets.habits.utils.habitListScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import com.lantavo.app.R
import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.SkeletonBar
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.WidgetFrame
import com.lantavo.app.widgets.core.inReadingOrder
import com.lantavo.app.widgets.core.openApp
import com.lantavo.app.widgets.core.readingStart
import com.lantavo.app.widgets.core.stableItemId
import com.lantavo.app.widgets.habits.components.HabitNames
import com.lantavo.app.widgets.habits.components.HabitRing
import com.lantavo.app.widgets.habits.components.HabitWeekCells
import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.utils.HabitDays
import com.lantavo.app.widgets.habits.utils.HabitWeekDay
import com.lantavo.app.widgets.habits.utils.isDoneToday

class HabitsListWidget : HabitWidget () {
  @Composable override fun Content (data: HabitsData) {
    // compact is the smaller side of the widget and sizes the failed and empty states. today is
    // the ISO date of the current calendar day, which the data uses to pick its state.
    val size = LocalSize.current; val names = habitNames (); val scale = habitListScale (size.width .value, size.height .value); val compact = minOf (size.width, size.height); val today = isoDate (CalendarClock .todayJdn ())
    when (val state = data .state (today)) {
      HabitListState .Loading -> Loading (size .width, scale)
      HabitListState .Failed -> FailedState (compact, names)
      is HabitListState .Loaded -> if (state .habits .isEmpty ()) EmptyState (compact, names, names .emptyTitle, names .emptyBody) else Habits (state .habits, data .offline, size .width, scale, names)
    }
  }
}

/**
 * Widths of at least 260dp switch rows to the wide layout: taller rows, a bigger ring and text,
 * and the week cells.
 */
private val WIDE_FROM = 260.dp
private const val SKELETON_ROWS = 3

/**
 * Draws the header and one row per habit inside a padded frame. fromCache only changes the header
 * summary.
 */
@Composable
private fun Habits(
    habits: List<Habit>,
    fromCache: Boolean,
    width: Dp,
    scale: Float,
    names: HabitNames,
) {
    val wide = width >= WIDE_FROM
    // At scale 1.2 a wide row is 52 * 1.2 = 62.4dp tall.
    val rowHeight = (if (wide) 52 else 44).dp * scale
    // Takes off the 12dp frame padding on both sides. A 260dp widget at scale 1 leaves 236dp for
    // each row.
    val cardAreaWidth = width - 24.dp * scale
    val today = CalendarClock.todayJdn()
    // Every row gets its days for the same week, and each row gets its own list of day states from
    // that week.
    val week = HabitDays.weekOf(today)

    WidgetFrame(
        padding = 12.dp * scale,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Header(habits, fromCache, scale, names)
        // defaultWeight lets the list fill the height left under the 22dp header.
        LazyColumn(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
            // Each item id comes from the habit id, not its position, so an item keeps its id when
            // habits are reordered, added or removed.
            items(habits.size, itemId = { index -> stableItemId(habits[index].id) }) { index ->
                val habit = habits[index]
                HabitRow(
                    habit = habit,
                    days = HabitDays.week(habit, week, today),
                    wide = wide,
                    scale = scale,
                    width = cardAreaWidth,
                    height = rowHeight,
                    names = names,
                )
            }
        }
    }
}

/**
 * Draws the title, then a summary, then a flexible spacer that pushes the "+" mark to the row's
 * far end.
 */
@Composable
private fun Header(
    habits: List<Habit>,
    fromCache: Boolean,
    scale: Float,
    names: HabitNames,
) {
    // The isNotEmpty check is needed because all() on an empty list returns true, which would
    // report "all done" with no habits.
    val doneAll = habits.isNotEmpty() && habits.all { it.isDoneToday }
    // Offline wins over all done. If the data came from the cache, the summary shows the offline
    // text even when every habit is done today.
    val summary = when {
        fromCache -> names.offline
        doneAll -> names.allDone
        else -> names.todayOf(habits)
    }

    // Header parts, emitted in reading order
    val parts = listOf<@Composable RowScope.() -> Unit>(
        {
            FontText(
                text = names.title,
                font = R.font.liana_bold,
                color = WidgetColors.fgStrong,
                size = 11.dp * scale,
            )
        },
        { Spacer(GlanceModifier.width(6.dp * scale)) },
        {
            // The summary turns green at full opacity only when all habits are done and the data
            // is not from the cache. Otherwise it stays faint in the strong foreground colour.
            FontText(
                text = summary,
                font = R.font.liana_medium,
                color = if (doneAll && !fromCache) WidgetColors.success else WidgetColors.fgStrong,
                size = 9.dp * scale,
                alpha = if (doneAll && !fromCache) 1f else WidgetColors.FAINT_OPACITY,
            )
        },
        { Spacer(GlanceModifier.defaultWeight()) },
        {
            FontText(
                text = "+",
                font = R.font.liana_bold,
                color = WidgetColors.brand,
                size = 20.dp * scale,
                lineHeight = 1f,
            )
        },
    )

    Row(
        modifier = GlanceModifier.fillMaxWidth().height(22.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        parts.inReadingOrder().forEach { it() }
    }
}

/**
 * Draws one tappable habit row: the ring and two text lines grouped at the start, then a flexible
 * spacer, then the week cells on wide widgets only.
 */
@Composable
private fun HabitRow(
    habit: Habit,
    days: List<HabitWeekDay>,
    wide: Boolean,
    scale: Float,
    width: Dp,
    height: Dp,
    names: HabitNames,
) {
    val ring = (if (wide) 34 else 32).dp * scale
    val cellSize = 11.dp * scale
    // Seven days, each taking one cell size plus one cell gap. At scale 1 that is (11 + 3) * 7 =
    // 98dp.
    val cells = (cellSize + 3.dp * scale) * 7
    // Takes off the ring, the 8dp spacer beside it, the week cells when wide, and another 8dp of
    // slack. Example at scale 1 with a 260dp widget: 236 - 34 - 8 - 98 - 8 = 88dp for the name
    // and progress text.
    val contentWidth = width - ring - 8.dp * scale - (if (wide) cells else 0.dp) - 8.dp * scale
    val nameSize = (if (wide) 13 else 12).dp * scale
    val metaSize = (if (wide) 10 else 9).dp * scale
    // Being done today turns the progress line green at full opacity. Otherwise it uses the muted
    // opacity.
    val done = habit.isDoneToday

    // Ring, spacer and texts, emitted in reading order
    val info = listOf<@Composable RowScope.() -> Unit>(
        { HabitRing(habit, ring, names) },
        { Spacer(GlanceModifier.width(8.dp * scale)) },
        {
            Column(horizontalAlignment = readingStart()) {
                FontText(
                    text = habit.title,
                    font = R.font.liana_bold,
                    color = WidgetColors.fgStrong,
                    size = nameSize,
                    maxWidth = contentWidth,
                )
                FontText(
                    text = names.progress(habit),
                    font = R.font.liana_medium,
                    color = if (done) WidgetColors.success else WidgetColors.fgStrong,
                    size = metaSize,
                    alpha = if (done) 1f else WidgetColors.MUTED_OPACITY,
                    maxWidth = contentWidth,
                )
            }
        },
    )

    // The ring and texts sit in their own inner Row, so they stay together as one part when the
    // outer parts are ordered.
    val parts = listOf<@Composable RowScope.() -> Unit>(
        {
            Row(verticalAlignment = Alignment.CenterVertically) {
                info.inReadingOrder().forEach { it() }
            }
        },
        { Spacer(GlanceModifier.defaultWeight()) },
        {
            // On narrow widgets this part emits nothing, so the spacer only fills the space after
            // the texts.
            if (wide) {
                HabitWeekCells(habit, days, cellSize = cellSize, spacing = 3.dp * scale)
            }
        },
    )

    // The whole row is tappable and opens the app on the habits screen.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(height)
            .clickable(openApp(AppScreen.HABITS)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        parts.inReadingOrder().forEach { it() }
    }
}

/**
 * Draws placeholder bars shaped like the list, so the layout does not jump when data arrives.
 */
@Composable
private fun Loading(width: Dp, scale: Float) {
    // Uses the same row-height rule as the real rows, so the placeholder rows line up with the
    // loaded list.
    val rowHeight = (if (width >= WIDE_FROM) 52 else 44).dp * scale
    WidgetFrame(
        padding = 12.dp * scale,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(22.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SkeletonBar(width = 48.dp * scale, height = 11.dp * scale)
        }
        // Draws a fixed three placeholder rows. Each has a 32dp circle, which matches the narrow
        // ring size, followed by two bars.
        repeat(SKELETON_ROWS) {
            val parts = listOf<@Composable RowScope.() -> Unit>(
                { SkeletonBar(width = 32.dp * scale, height = 32.dp * scale, circle = true) },
                { Spacer(GlanceModifier.width(8.dp * scale)) },
                {
                    Column(horizontalAlignment = readingStart()) {
                        SkeletonBar(width = 60.dp * scale, height = 11.dp * scale)
                        Spacer(GlanceModifier.height(5.dp * scale))
                        SkeletonBar(width = 40.dp * scale, height = 9.dp * scale)
                    }
                },
            )
            Row(
                modifier = GlanceModifier.fillMaxWidth().height(rowHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                parts.inReadingOrder().forEach { it() }
            }
        }
    }
}
