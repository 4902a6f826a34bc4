/*
 * Draws three Glance states for the mood widget: a hero card with label, number and sub-line over
 * a cropped mascot and an optional pill; a skeleton loading layout; and a failure layout with a
 * retry button. HeroCard takes every size from moodHeroMetrics(wide, scale) and stacks full-size
 * Boxes, with the mascot first so the copy and pill draw above it. HeroLoading puts skeleton bars
 * in the same corners, scaled only by scale. HeroFailed sizes from its size argument with fixed
 * caps, and its retry pill fires reloadMood.
 */
package com.lantavo.app.widgets.mood.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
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
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.Spacer
import androidx.glance.layout.width

import com.lantavo.app.R
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.readingEnd
import com.lantavo.app.widgets.core.readingStart
import com.lantavo.app.widgets.core.SkeletonBar
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.WidgetFrame
import com.lantavo.app.widgets.mood.utils.Mascot
import com.lantavo.app.widgets.mood.utils.moodHeroMetrics

/**
 * The states that aren't the timeline: hero card, loading, and the plain failure surface,
 * whose retry reloads in place.
 */

// Mascot frame, relative to the metrics' mascot size.
private const val HEAD_FRAME_HEIGHT = 25f / 16f
/**
 * The frame is wider than tall only at this ratio pair: for m.mascot = 64 the frame is 100 high
 * (64 × 25/16) and 83.2 wide (64 × 1.3), before the maxWidth cap.
 */
private const val HEAD_FRAME_WIDTH = 1.3f

// Height-to-width ratio of the failure mascot.
private const val MASCOT_RATIO = 0.78125f

// Pill padding, relative to the pill text size.
private const val PILL_SIDE = 0.9f
/**
 * For a pill text size of 10, this gives 9 horizontal and 4.5 vertical padding, so the pill keeps
 * its shape at any scale.
 */
private const val PILL_TOP = 0.45f

@Composable
fun HeroCard(
    content: HeroCardContent,
    maxWidth: Dp,
    wide: Boolean,
    scale: Float,
) {
    // The metric fields are plain floats chosen from wide and scale, and each is wrapped in Dp
    // where it is used.
    val m = moodHeroMetrics(wide, scale)
    val pad = Dp(m.padding)
    // The mascot sits in the bottom reading-end corner; its frame is sized from the metrics,
    // the width capped to maxWidth, and the artwork is cropped to fill the frame.
    val mascotWidth = minOf(Dp(m.mascot) * HEAD_FRAME_WIDTH, maxWidth)
    // Only the width is capped, so a narrow widget gets a taller-than-designed frame, and
    // ContentScale.Crop trims the artwork instead of squashing it.
    val mascotHeight = Dp(m.mascot) * HEAD_FRAME_HEIGHT
    // The frame gets zero padding so the mascot can sit flush in its corner; the copy and pill
    // layers apply pad themselves.
    WidgetFrame(padding = Dp(0f), backgroundResId = content.backdrop) {
        // Children of a Glance Box draw in declaration order, so later layers paint over the
        // mascot.
        Box(GlanceModifier.fillMaxSize()) {
            // z-1: the mascot layer.
            Box(
                GlanceModifier.fillMaxSize(),
                contentAlignment = Alignment(horizontal = readingEnd(), vertical = Alignment.Bottom),
            ) {
                // A null contentDescription marks the mascot as decorative for accessibility
                // services.
                Image(
                    provider = ImageProvider(content.mascot.drawable()),
                    contentDescription = null,
                    modifier = GlanceModifier.width(mascotWidth).height(mascotHeight),
                    contentScale = ContentScale.Crop,
                )
            }
            // z-2: the copy — label kicker on top, the number as the focal point, then
            // the mood sub-line.
            Box(
                GlanceModifier.fillMaxSize().padding(pad),
                contentAlignment = Alignment(horizontal = readingStart(), vertical = Alignment.Top),
            ) {
                Column(horizontalAlignment = readingStart()) {
                    FontText(
                        text = content.label,
                        font = R.font.liana_bold,
                        color = content.labelColor,
                        size = Dp(m.label),
                        alpha = content.labelOpacity,
                    )
                    // A 1.05 line height keeps the large number close to the label and sub-line,
                    // with no spacers between them.
                    FontText(
                        text = content.number,
                        font = R.font.liana_black,
                        color = WidgetColors.fgStrong,
                        size = Dp(m.number),
                        lineHeight = 1.05f,
                    )
                    FontText(
                        text = content.sub,
                        font = R.font.liana_bold,
                        color = WidgetColors.fgStrong,
                        size = Dp(m.sub),
                        alpha = WidgetColors.MUTED_OPACITY,
                    )
                }
            }
            // z-2: the optional pill in the bottom reading-start corner.
            if (content.pill != null) {
                // The pill gets its own full-size Box, so it anchors to the bottom corner no
                // matter how tall the column above it grows.
                Box(
                    GlanceModifier.fillMaxSize().padding(pad),
                    contentAlignment = Alignment(horizontal = readingStart(), vertical = Alignment.Bottom),
                ) {
                    Pill(
                        text = content.pill,
                        isAction = content.pillIsAction,
                        textSize = m.pill,
                    )
                }
            }
        }
    }
}

/**
 * The padding is derived from [textSize] so the pill grows with its text.
 */
@Composable
private fun Pill(text: String, isAction: Boolean, textSize: Float) {
    // isAction drives both the background drawable and the text color, so the two always switch
    // together.
    Box(
        GlanceModifier
            .background(
                ImageProvider(
                    if (isAction) R.drawable.mood_hero_action
                    else R.drawable.mood_hero_pill,
                )
            )
            .padding(horizontal = Dp(PILL_SIDE * textSize), vertical = Dp(PILL_TOP * textSize)),
    ) {
        FontText(
            text = text,
            font = R.font.liana_black,
            color = if (isAction) WidgetColors.onBrand else WidgetColors.fgStrong,
            size = Dp(textSize),
            lineHeight = 1f,
        )
    }
}

@Composable
fun HeroLoading(scale: Float) {
    // Loading padding is a fixed 14 scaled by scale rather than a value from moodHeroMetrics, so
    // it may differ from the hero's pad.
    val pad = Dp(14f) * scale
    WidgetFrame(padding = Dp(0f)) {
        Box(GlanceModifier.fillMaxSize()) {
            Box(
                GlanceModifier.fillMaxSize().padding(pad),
                contentAlignment = Alignment(horizontal = readingStart(), vertical = Alignment.Top),
            ) {
                Column(horizontalAlignment = readingStart()) {
                    // label / number / sub in the same relative rhythm as the hero.
                    SkeletonBar(Dp(44f) * scale, Dp(8f) * scale)
                    Spacer(GlanceModifier.height(Dp(8f) * scale))
                    // The tall middle bar stands in for the number, with short bars above and
                    // below it for the label and sub-line.
                    SkeletonBar(Dp(70f) * scale, Dp(44f) * scale)
                    Spacer(GlanceModifier.height(Dp(8f) * scale))
                    SkeletonBar(Dp(56f) * scale, Dp(8f) * scale)
                }
            }
            // Mascot-shaped placeholder, anchored like the hero's mascot: bottom, reading end.
            Box(
                GlanceModifier.fillMaxSize().padding(Dp(10f) * scale),
                contentAlignment = Alignment(horizontal = readingEnd(), vertical = Alignment.Bottom),
            ) {
                // This placeholder uses a 10 × scale inset, not pad, so it sits closer to the
                // corner than the text bars.
                SkeletonBar(Dp(84f) * scale, Dp(74f) * scale)
            }
            Box(
                GlanceModifier.fillMaxSize().padding(pad),
                contentAlignment = Alignment(horizontal = readingStart(), vertical = Alignment.Bottom),
            ) {
                // This bar stands in for the pill, but it is always drawn even though the hero's
                // pill is optional.
                SkeletonBar(Dp(78f) * scale, Dp(26f) * scale)
            }
        }
    }
}

// ── Failed ───────────────────────────────────────────────────────────────────

@Composable
fun HeroFailed(size: Dp, names: MoodNames) {
    // Tired mascot, quiet title/body, and a retry button.
    val retryHeight = minOf(size * 0.29f, Dp(26f))
    // Each size is a fraction of size with an upper bound: for size 100, the mascot is 55 wide and
    // about 43 high (55 × 0.78125), and retryHeight is min(29, 26) = 26.
    val mascotWidth = minOf(size * 0.55f, Dp(84f))
    // The padding is 8% of size with no cap, and CenterVertically centers the stack as a whole
    // within the frame.
    WidgetFrame(padding = size * 0.08f, verticalAlignment = Alignment.CenterVertically) {
        Image(
            provider = ImageProvider(Mascot.TIRED.drawable()),
            contentDescription = null,
            modifier = GlanceModifier.width(mascotWidth).height(mascotWidth * MASCOT_RATIO),
            contentScale = ContentScale.Fit,
        )
        FontText(
            text = names.failedTitle,
            font = R.font.liana_bold,
            color = WidgetColors.fgStrong,
            size = minOf(size * 0.13f, Dp(12f)),
        )
        FontText(
            text = names.failedBody,
            font = R.font.liana_medium,
            color = WidgetColors.fgStrong,
            size = minOf(size * 0.11f, Dp(10f)),
            alpha = WidgetColors.MUTED_OPACITY,
        )
        // This gap is a fixed 4 and is not scaled with size.
        Spacer(GlanceModifier.height(Dp(4f)))
        // Retry: a brand fill pill that reruns the mood load.
        Box(
            GlanceModifier
                .height(retryHeight)
                .padding(horizontal = retryHeight * 0.55f)
                .background(ImageProvider(R.drawable.widget_brand_fill_pill))
                .clickable(reloadMood()),
            contentAlignment = Alignment.Center,
        ) {
            // The retry text is capped at 11, and the pill's horizontal padding is 0.55 ×
            // retryHeight, so with retryHeight 26 the text has about 14.3 on each side.
            FontText(
                text = names.retry,
                font = R.font.liana_bold,
                color = WidgetColors.brand,
                size = minOf(size * 0.12f, Dp(11f)),
                lineHeight = 1f,
            )
        }
    }
}

/**
 * This runs ReloadMoodAction as an ActionCallback with an empty parameter set, so the callback
 * gets no state from the click.
 */
fun reloadMood(): Action = actionRunCallback<ReloadMoodAction>(actionParametersOf())
