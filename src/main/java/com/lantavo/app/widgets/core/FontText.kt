package com.lantavo.app.widgets.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.annotation.FontRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.layout.ContentScale
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Renders [text] with the given bundled font at [size] sp. On devices with a
 * large system font scale the result is shrunk — when [maxWidth] is set — so
 * the whole text stays on one line instead of spilling past the widget edge.
 * Smaller fonts and non-overflowing text render unchanged.
 */
@Composable
fun FontText(
    text: String,
    @FontRes font: Int,
    color: ColorProvider,
    size: Dp,
    modifier: GlanceModifier = GlanceModifier,
    alpha: Float = 1f,
    lineHeight: Float = TEXT_LINE_HEIGHT,
    maxWidth: Dp? = null,
    strike: Boolean = false,
) {
    val context = LocalContext.current
    // Pixel size is sp × capped font scale × density, e.g. 14 sp at font scale 1.3 (capped to
    // 1.15) and density 2 gives 32.2 px.
    val density = context.resources.displayMetrics.density
    // The system font scale is capped (see textScale).
    var sizePx = size.value * textScale(context) * density
    if (maxWidth != null) {
        // Shrinking happens before rendering, so the bitmap itself is built at the smaller size
        // and fits the width.
        sizePx = shrinkToWidth(context, text, font, sizePx, maxWidth.value * density)
    }
    val bitmap = renderText(context, TextBitmap(text, font, sizePx, alpha, lineHeight, strike))
    // The Image is sized in dp from the bitmap so it draws 1:1, and the tint supplies the colour
    // because the glyphs are painted white.
    Image(
        provider = ImageProvider(bitmap),
        contentDescription = text,
        modifier = modifier
            .width((bitmap.width / density).dp)
            .height((bitmap.height / density).dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(color),
    )
}

/** Width in dp that [text] occupies at [size] sp in [font] — pass it as maxWidth. */
fun measureText(context: Context, text: String, @FontRes font: Int, size: Dp): Dp {
    val density = context.resources.displayMetrics.density
    val sizePx = size.value * textScale(context) * density
    // Uses the same formula as shrinkToWidth, so passing this result back as maxWidth at the same
    // size leaves the text unshrunk.
    val width = textPaint(context, font, sizePx, 1f).measureText(text) + sizePx * SIDE_ROOM * 2
    return (width / density).dp
}

/** Scales [sizePx] down so [text] measures no wider than [maxWidthPx]. */
private fun shrinkToWidth(context: Context, text: String, @FontRes font: Int, sizePx: Float, maxWidthPx: Float): Float {
    val width = textPaint(context, font, sizePx, 1f).measureText(text) + sizePx * SIDE_ROOM * 2
    return when {
        // Text and side room both grow with the size, so scaling is roughly proportional: 200 px
        // wide, 160 px allowed, 32 px size gives 25.6 px.
        width <= maxWidthPx -> sizePx
        // A zero or negative width leaves the size as is rather than scaling it to zero or below.
        maxWidthPx <= 0f -> sizePx
        else -> sizePx * maxWidthPx / width
    }
}

private fun textPaint(context: Context, @FontRes font: Int, sizePx: Float, opacity: Float): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG).apply {
        typeface = ResourcesCompat.getFont(context, font)
        textSize = sizePx
        // Always white; colour comes from the tint and opacity from alpha.
        color = 0xFFFFFFFF.toInt()
        // Opacity is clamped to 0..1 before scaling, e.g. 0.5 gives 128.
        alpha = (opacity.coerceIn(0f, 1f) * OPAQUE).roundToInt()
    }

/** The user's font scale, capped at [MAX_FONT_SCALE]. */
fun textScale(context: Context): Float =
    minOf(context.resources.configuration.fontScale, MAX_FONT_SCALE)

/** Largest text scale the widgets honour. */
private const val MAX_FONT_SCALE = 1.15f

private fun renderText(context: Context, spec: TextBitmap): Bitmap {
    val paint = textPaint(context, spec.font, spec.sizePx, spec.opacity)
    paint.isStrikeThruText = spec.strike
    val fm = paint.fontMetrics

    // Width follows the text (plus a sliver of side room), height follows the
    // line height; the text is vertically centered in that box.
    val sideRoom = spec.sizePx * SIDE_ROOM
    // Bitmap.createBitmap throws on a zero dimension, e.g. at size 0, so both sides are at least
    // 1.
    val bitmapWidth = ceil(paint.measureText(spec.text) + sideRoom * 2).toInt().coerceAtLeast(1)
    val bitmapHeight = ceil(spec.sizePx * spec.lineHeight).toInt().coerceAtLeast(1)
    // Centres the ascent-to-descent span, with ascent negative. Example: height 38, ascent -30,
    // descent 8 gives a baseline of 30.
    val baseline = (bitmapHeight - (fm.descent - fm.ascent)) / 2f - fm.ascent

    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
    // Starting at sideRoom splits the padding evenly left and right.
    Canvas(bitmap).drawText(spec.text, sideRoom, baseline, paint)
    return bitmap
}

/** Row height as a multiple of the font's size. */
const val TEXT_LINE_HEIGHT = 1.2f

private const val SIDE_ROOM = 0.06f
private const val OPAQUE = 255
