/*
 * Wraps Glance Text with widget defaults and turns a dp size into sp whose growth under the system
 * font scale is capped at MAX_FONT_SCALE.
 */
package com.lantavo.app.widgets.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.text.TextDecoration
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import kotlin.math.min

/** [Text] that is single-line and centred by default. */
@Composable
fun WidgetText(
    text: String,
    color: ColorProvider,
    size: TextUnit,
    modifier: GlanceModifier = GlanceModifier,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Center,
    maxLines: Int = 1,
    decoration: TextDecoration? = null,
    family: FontFamily? = null,
) = Text(
    text,
    modifier = modifier,
    style = TextStyle(
        color = color,
        fontSize = size,
        fontWeight = weight,
        textAlign = align,
        textDecoration = decoration,
        fontFamily = family,
    ),
    maxLines = maxLines,
)

// Upper bound on the system font scale applied to widget text.
private const val MAX_FONT_SCALE = 1.15f

/**
 * Returns sp that, once the system scales sp by the font scale, render at size times the capped
 * scale. Example: size 12 with fontScale 1.3 gives 12 × 1.15 / 1.3 ≈ 10.6 sp, which displays as
 * about 13.8 dp; at fontScale 1.0 it stays 12 sp.
 */
@Composable
fun asTextSize(size: Dp): TextUnit {
    val context = LocalContext.current
    val systemFontScale = context.resources.configuration.fontScale
    // Dividing by the system scale cancels the scaling sp applies, and multiplying by the capped
    // scale puts back at most MAX_FONT_SCALE of it.
    return (size.value * min(systemFontScale, MAX_FONT_SCALE) / systemFontScale).sp
}
