package com.lantavo.app.widgets.habits.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.width

import com.lantavo.app.R
import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.utils.HabitColor
import com.lantavo.app.widgets.habits.utils.HeatCell
import com.lantavo.app.widgets.habits.utils.HeatLevel

import kotlin.math.roundToInt

/**
 * Draws the whole heatmap [grid] (one list of day cells per week column)
 * as a single bitmap, with the columns mirrored so the first week is on
 * the right.
 *
 * [cellSize]/[cellGap] are in dp; the bitmap is drawn at the screen
 * density and shown at the matching dp size.
 */
@Composable
fun HabitHeatmapImage(
    grid: List<List<HeatCell>>,
    color: Int,
    cellSize: Dp,
    cellGap: Dp,
) {
    val context = LocalContext.current
    val density = context.resources.displayMetrics.density
    val stride = cellSize + cellGap
    // The grid plus a margin on each side so the "today" stroke is not
    // clipped at the edges.
    val margin = HEATMAP_MARGIN
    // The trailing gap is subtracted because the last column has none after it. For example, 3
    // weeks of 10dp cells with 2dp gaps give 3*12 - 2 + 2*3.5 = 41dp.
    val width = stride * grid.size - cellGap + margin * 2
    val height = stride * DAYS - cellGap + margin * 2
    // Pixel sizes stay fractional here; only the bitmap's own size is rounded. For example, 10dp
    // at density 2.75 is 27.5px.
    val cellPx = cellSize.value * density
    val gapPx = cellGap.value * density
    // The bitmap is redrawn only when one of these keys changes.
    val bitmap = remember(grid, color, cellSize, cellGap) {
        draw(context, grid, color, cellPx, gapPx, density)
    }
    Image(
        provider = ImageProvider(bitmap),
        contentDescription = null,
        modifier = GlanceModifier.width(width).height(height),
    )
}

private fun draw(
    context: Context,
    grid: List<List<HeatCell>>,
    color: Int,
    cellPx: Float,
    gapPx: Float,
    density: Float,
): Bitmap {
    // Stroke width is in dp, so it is scaled by density like the cells.
    val ringPx = TODAY_STROKE * density
    val marginPx = HEATMAP_MARGIN.value * density
    val stridePx = cellPx + gapPx
    // At least one pixel in each axis, even for an empty grid.
    val widthPx = (stridePx * grid.size - gapPx + marginPx * 2).roundToInt().coerceAtLeast(1)
    val heightPx = (stridePx * DAYS - gapPx + marginPx * 2).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // For example, a 27.5px cell gets a 7.7px corner radius.
    val corner = cellPx * CORNER
    grid.forEachIndexed { week, days ->
        // Columns are mirrored: week 0 is drawn rightmost.
        val x = marginPx + (grid.size - 1 - week) * stridePx
        days.forEachIndexed { day, cell ->
            // Day index runs down the column, so day 0 is the top row.
            val top = marginPx + day * stridePx
            val rect = RectF(x, top, x + cellPx, top + cellPx)
            // Style is set again for every cell because a today ring leaves the paint in stroke
            // mode.
            paint.style = Paint.Style.FILL
            paint.color = fill(context, cell.level, color)
            canvas.drawRoundRect(rect, corner, corner, paint)
            if (cell.isToday) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = ringPx
                paint.color = color
                // Grow the rect so the ring sits just outside the fill.
                rect.inset(-ringPx * 1.2f, -ringPx * 1.2f)
                // The grown rect gets a larger radius so its corners stay rounder than the fill's.
                canvas.drawRoundRect(rect, corner * 1.4f, corner * 1.4f, paint)
            }
        }
    }
    return bitmap
}

/**
 * Only done and partial cells take the habit color; empty and future cells use the shared widget
 * fills.
 */
private fun fill(context: Context, level: HeatLevel, color: Int): Int = when (level) {
    HeatLevel.DONE -> color
    HeatLevel.PART -> HabitColor.withAlpha(color, PART_ALPHA)
    HeatLevel.NONE -> context.getColor(R.color.widget_fill_2)
    HeatLevel.FUTURE -> context.getColor(R.color.widget_fill)
}

// Room around the drawn cells so the today ring is not clipped.
val HEATMAP_MARGIN = 3.5.dp

// Rows per week column.
private const val DAYS = 7

// Cell corner radius as a fraction of the cell size.
private const val CORNER = 0.28f

// Width of the today ring in dp.
private const val TODAY_STROKE = 1.5f

// Alpha of partially done cells.
private const val PART_ALPHA = 0.4f

/**
 * One habit tile as a bitmap: a faint rounded square in the [color] wash
 * with the habit's emoji on top, or a "+" when it has none.
 */
@Composable
fun HabitTileImage(
    habit: Habit,
    color: Int,
    size: Dp,
    modifier: GlanceModifier,
) {
    val density = LocalContext.current.resources.displayMetrics.density
    // Only the emoji, color and size are keys, so other habit changes reuse the same bitmap.
    val bitmap = remember(habit.emoji, color, size) {
        draw(habit.emoji, color, size.value * density)
    }
    Image(
        provider = ImageProvider(bitmap),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

private fun draw(emoji: String?, color: Int, dim: Float): Bitmap {
    // The bitmap is at least one pixel even if the size rounds to zero.
    val sizePx = dim.roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = HabitColor.withAlpha(color, TILE_ALPHA)
    // The tile is drawn at the unrounded size, so it may differ from the bitmap by under half a
    // pixel.
    canvas.drawRoundRect(RectF(0f, 0f, dim, dim), dim * TILE_CORNER, dim * TILE_CORNER, paint)
    // Text size follows the tile size, not the user's font scale.
    paint.color = color
    paint.textAlign = Paint.Align.CENTER
    paint.textSize = dim * EMOJI
    canvas.drawText(
        emoji ?: "+",
        dim / 2f,
        dim / 2f - (paint.descent() + paint.ascent()) / 2f,
        paint,
    )
    return bitmap
}

private const val TILE_ALPHA = 0.2f
private const val EMOJI = 0.52f
private const val TILE_CORNER = 0.32f
