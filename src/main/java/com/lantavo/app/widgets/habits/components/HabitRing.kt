/*
 * Draws a habit's logging control for a Glance app widget and makes a tap run LogHabitAction with
 * the habit's id. HabitRing stacks full-size drawable layers in a Box, later layers drawing over
 * earlier ones: either a filled ring with a check, or a track plus progress, then an emoji or a
 * plus sign on top. HabitLogButton sends habits whose comparison is not AT_MOST to HabitRing
 * without the emoji. For AT_MOST habits it paints a bitmap instead, whose disc grows more opaque
 * as the day's value nears the goal.
 */
package com.lantavo.app.widgets.habits.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.size
import androidx.glance.semantics.SemanticsPropertyReceiver
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.unit.ColorProvider
import com.lantavo.app.R
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.WidgetText
import com.lantavo.app.widgets.core.asTextSize
import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.utils.HabitColor
import com.lantavo.app.widgets.habits.utils.HabitComparison
import com.lantavo.app.widgets.habits.utils.isDoneToday
import kotlin.math.roundToInt

/**
 * Key under which logHabit stores the habit id in the action parameters.
 */
internal val HABIT_ID = ActionParameters.Key<String>("habitId")

/**
 * Segment drawables keyed by goal: the list for goal n holds n drawables, so a value of k shows
 * the first k of them.
 */
private val SEGMENTS = mapOf(
    2 to listOf(R.drawable.habit_ring_segment_2_1, R.drawable.habit_ring_segment_2_2),
    3 to
        listOf(
            R.drawable.habit_ring_segment_3_1,
            R.drawable.habit_ring_segment_3_2,
            R.drawable.habit_ring_segment_3_3,
        ),
    4 to
        listOf(
            R.drawable.habit_ring_segment_4_1,
            R.drawable.habit_ring_segment_4_2,
            R.drawable.habit_ring_segment_4_3,
            R.drawable.habit_ring_segment_4_4,
        ),
    5 to
        listOf(
            R.drawable.habit_ring_segment_5_1,
            R.drawable.habit_ring_segment_5_2,
            R.drawable.habit_ring_segment_5_3,
            R.drawable.habit_ring_segment_5_4,
            R.drawable.habit_ring_segment_5_5,
        ),
    6 to
        listOf(
            R.drawable.habit_ring_segment_6_1,
            R.drawable.habit_ring_segment_6_2,
            R.drawable.habit_ring_segment_6_3,
            R.drawable.habit_ring_segment_6_4,
            R.drawable.habit_ring_segment_6_5,
            R.drawable.habit_ring_segment_6_6,
        ),
)

/**
 * Tracks use the same keys as SEGMENTS, so the getValue call in HabitRing cannot miss once
 * SEGMENTS has matched the goal.
 */
private val TRACKS =
    mapOf(
        2 to R.drawable.habit_ring_track_2,
        3 to R.drawable.habit_ring_track_3,
        4 to R.drawable.habit_ring_track_4,
        5 to R.drawable.habit_ring_track_5,
        6 to R.drawable.habit_ring_track_6,
    )

/**
 * Arcs for steps 1 to 11 out of ARC_STEPS, read at index step - 1.
 */
private val ARCS =
    listOf(
        R.drawable.habit_ring_arc_1,
        R.drawable.habit_ring_arc_2,
        R.drawable.habit_ring_arc_3,
        R.drawable.habit_ring_arc_4,
        R.drawable.habit_ring_arc_5,
        R.drawable.habit_ring_arc_6,
        R.drawable.habit_ring_arc_7,
        R.drawable.habit_ring_arc_8,
        R.drawable.habit_ring_arc_9,
        R.drawable.habit_ring_arc_10,
        R.drawable.habit_ring_arc_11,
    )

/**
 * Progress steps for the arc fallback; only steps 1 to ARC_STEPS - 1 have drawables, so a partial
 * value never looks empty or complete.
 */
private const val ARC_STEPS = 12

/**
 * Falls back to the widget brand color when HabitColor.parse returns null.
 */
@Composable
fun habitColor(habit: Habit): Int = HabitColor.parse(habit.color) ?: LocalContext.current.getColor(R.color.widget_brand)

/**
 * Chooses the mark color by whether the habit color is light or dark, so the mark contrasts with
 * it.
 */
@Composable
fun habitMark(color: Int): ColorProvider =
    ColorProvider(if (HabitColor.isLight(color)) R.color.habit_mark_on_light else R.color.habit_mark_on_dark)

@Composable
fun HabitRing(
    habit: Habit,
    size: Dp,
    names: HabitNames,
    action: Action = logHabit(habit),
    showEmoji: Boolean = true,
) {
    val color = habitColor(habit)
    val tint = ColorFilter.tint(ColorProvider(Color(color)))
    val goal = habit.goal
    val value = habit.today.value
    // Keyed on names and habit, so the semantics lambda is rebuilt only when either of them
    // changes.
    val description = remember(names, habit) { { props: SemanticsPropertyReceiver -> props.contentDescription = names.log(habit) } }
    Box(
        modifier = GlanceModifier.size(size).clickable(action).semantics(description),
        contentAlignment = Alignment.Center,
    ) {
        // AT_MOST habits never take this branch, even when done. Otherwise a met goal shows the
        // full ring and check, and the early return skips the progress layers and the emoji.
        if (habit.isDoneToday && habit.comparison != HabitComparison.AT_MOST) {
            Layer(R.drawable.habit_ring_done, tint)
            Image(
                provider = ImageProvider(R.drawable.widget_check),
                contentDescription = null,
                modifier = GlanceModifier.size(size * 0.44F),
                colorFilter = ColorFilter.tint(habitMark(color)),
            )
            return@Box
        }

        // Only goals 2 to 6 have segment drawables; any other goal uses the arc.
        val segments = SEGMENTS[goal]
        if (segments == null) {
            // Goals without segment drawables show progress as an approximate arc.
            Layer(R.drawable.habit_ring_track, null)
            if (value > 0) {
                // Integer division picks the arc. For example, value 5 with goal 10 gives 60 / 10
                // = 6, which draws ARCS[5]. Value 1 with goal 100 gives 0, which is raised to 1. A
                // value at or above the goal is capped at 11.
                val step = (value * ARC_STEPS / goal).coerceIn(1, ARC_STEPS - 1)
                Layer(ARCS[step - 1], tint)
            }
        } else {
            Layer(TRACKS.getValue(goal), null)
            // Goal 4 with value 2 draws the track plus the first two segments. A value above the
            // goal draws no more than goal segments.
            segments.take(value.coerceAtMost(goal)).forEach { Layer(it, tint) }
        }

        // With showEmoji false, or a habit without an emoji, a plus sign is drawn instead.
        val emoji = habit.emoji.takeIf { showEmoji }
        if (emoji != null) {
            WidgetText(
                emoji,
                ColorProvider(Color(color)),
                asTextSize(size * 0.40F),
            )
        } else {
            FontText(
                text = "+",
                font = R.font.liana_black,
                color = ColorProvider(Color(color)),
                size = size * 0.50F,
                lineHeight = 1F,
            )
        }
    }
}

/**
 * Each layer fills the whole box, so all layers share the same bounds. A null filter keeps the
 * drawable's own colors, as the tracks do.
 */
@Composable
private fun Layer(
    resource: Int,
    filter: ColorFilter?,
) {
    Image(
        provider = ImageProvider(resource),
        contentDescription = null,
        modifier = GlanceModifier.fillMaxSize(),
        colorFilter = filter,
    )
}

fun logHabit(habit: Habit): Action = actionRunCallback<LogHabitAction>(actionParametersOf(HABIT_ID to habit.id))

@Composable
fun HabitLogButton(
    habit: Habit,
    size: Dp,
    names: HabitNames,
) {
    // Only AT_MOST habits get the painted bitmap.
    if (habit.comparison != HabitComparison.AT_MOST) {
        HabitRing(habit = habit, size = size, names = names, showEmoji = false)
        return
    }
    val color = habitColor(habit)
    val context = LocalContext.current
    // Converts the dp size to pixels for the bitmap.
    val density = context.resources.displayMetrics.density
    val value = habit.today.value
    val done = habit.isDoneToday
    // Fraction of the goal used so far, clamped to 0..1. For example, value 3 of goal 4 gives
    // 0.75.
    val share = (value / habit.goal.toFloat()).coerceIn(0F, 1F)
    val mark = context.getColor(if (HabitColor.isLight(color)) R.color.habit_mark_on_light else R.color.habit_mark_on_dark)
    // The bitmap is drawn again only when one of these keys changes. The mark color follows from
    // color, so it needs no key of its own.
    val bitmap =
        remember(size, color, share, done) {
            renderAtMost(color, share, done, mark, size.value * density)
        }
    Image(
        provider = ImageProvider(bitmap),
        contentDescription = names.log(habit),
        modifier = GlanceModifier.size(size).clickable(logHabit(habit)),
    )
}

/**
 * Opacity of the disc when nothing is logged yet.
 */
private const val AT_MOST_FAINTEST = 0.16F
/**
 * Share at which the plus sign switches from the habit color to the mark color.
 */
private const val AT_MOST_HALF = 0.50F

private fun renderAtMost(
    color: Int,
    share: Float,
    done: Boolean,
    mark: Int,
    size: Float,
): Bitmap {
    // At least one pixel, so createBitmap always receives a positive size.
    val pixels = size.roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val center = size / 2F
    // Opacity rises linearly from 0.16 to 1. For example, share 0.5 gives 0.16 + 0.84 × 0.5 =
    // 0.58. A done habit gets the full color.
    paint.color = if (done) color else HabitColor.withAlpha(color, AT_MOST_FAINTEST + (1F - AT_MOST_FAINTEST) * share)
    canvas.drawCircle(center, center, center, paint)

    paint.style = Paint.Style.STROKE
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    // Glyph coordinates and stroke width are fractions of size, so the glyph scales with the
    // bitmap.
    paint.strokeWidth = GLYPH_STROKE * size
    if (done) {
        paint.color = mark
        canvas.drawPath(
            Path().apply {
                // The check mark's three points, as fractions of the bitmap size.
                moveTo(0.30F * size, 0.52F * size)
                lineTo(0.44F * size, 0.66F * size)
                lineTo(0.71F * size, 0.36F * size)
            },
            paint,
        )
        return bitmap
    }
    // Below half the disc is still faint, so the plus uses the habit color. From half on the disc
    // is dense enough to need the contrasting mark color.
    paint.color = if (share < AT_MOST_HALF) color else mark
    // The plus arms span from 0.32 to 0.68 of the size, centred on the disc.
    val start = size * PLUS_START
    val end = size * PLUS_END
    canvas.drawLine(center, start, center, end, paint)
    canvas.drawLine(start, center, end, center, paint)
    return bitmap
}

/**
 * Stroke width as a fraction of the bitmap size.
 */
private const val GLYPH_STROKE = 0.08F
/**
 * Start and end of the plus arms as fractions of the bitmap size.
 */
private const val PLUS_START = 0.32F
private const val PLUS_END = 0.68F
