/*
 * Draws a placeholder card for locked pro widgets: a tinted pro badge inside a filled circle, then
 * a bold title and a muted body line, each scaled from the widget size with fixed caps. Tapping
 * the card opens the app on the ME screen.
 */
package com.lantavo.app.widgets.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.size

import com.lantavo.app.R

@Composable
fun ProLocked(size: Dp) {
    val resources = LocalContext.current.resources

    // The badge is 30% of the widget size, capped at 32dp: 80dp gives 24dp, and 120dp gives 36dp,
    // which is cut to 32dp.
    val icon = minOf(size * 0.3f, 32.dp)

    WidgetFrame(
        padding = size * 0.09f,
        action = openApp(AppScreen.ME),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = GlanceModifier
                .size(icon)
                .background(ImageProvider(R.drawable.widget_vip_fill_circle)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph fills 56% of the circle, so a 32dp circle holds an icon of about 18dp.
            Image(
                provider = ImageProvider(R.drawable.ic_widget_pro),
                contentDescription = null,
                modifier = GlanceModifier.size(icon * 0.56f),
                colorFilter = ColorFilter.tint(WidgetColors.vip),
            )
        }
        Spacer(GlanceModifier.height(4.dp))
        FontText(resources.getString(R.string.widget_pro_title), R.font.liana_bold, WidgetColors.fgStrong, minOf(size * 0.13f, 12.dp))
        FontText(
            resources.getString(R.string.widget_pro_body),
            R.font.liana_medium,
            WidgetColors.fgStrong,
            minOf(size * 0.11f, 10.dp),
            alpha = WidgetColors.MUTED_OPACITY,
        )
    }
}
