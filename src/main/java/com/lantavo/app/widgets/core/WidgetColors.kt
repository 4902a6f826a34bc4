package com.lantavo.app.widgets.core

import androidx.glance.unit.ColorProvider

import com.lantavo.app.R

/** Widget color providers, backed by color resources. */
object WidgetColors {
    /**
     * Resource-backed providers resolve when the widget renders, so resource qualifiers such as
     * night mode choose the actual color.
     */
    val fgStrong = ColorProvider(R.color.widget_fg_strong)
    val fg = ColorProvider(R.color.widget_fg)
    val fgMuted = ColorProvider(R.color.widget_fg_muted)
    val fgFaint = ColorProvider(R.color.widget_fg_faint)
    val fgGhost = ColorProvider(R.color.widget_fg_ghost)
    val onBrand = ColorProvider(R.color.widget_on_brand)   // text on a brand fill
    val brand = ColorProvider(R.color.widget_brand)
    val danger = ColorProvider(R.color.widget_danger)
    val success = ColorProvider(R.color.widget_success)
    val warning = ColorProvider(R.color.widget_warning)
    val vip = ColorProvider(R.color.widget_vip)
    /** Text on a solid success/warning/danger fill. */
    val onSuccess = ColorProvider(R.color.widget_on_success)
    /**
     * Each on* color pairs with the fill of the same name. Change both together to keep text
     * readable.
     */
    val onWarning = ColorProvider(R.color.widget_on_warning)
    val onDanger = ColorProvider(R.color.widget_on_danger)
    val fill3 = ColorProvider(R.color.widget_fill_3)
    /** Text on a card whose image is the background. */
    val imageFg = ColorProvider(R.color.widget_image_fg)
    val imageFgMuted = ColorProvider(R.color.widget_image_fg_muted)

    // 179/255
    const val MUTED_OPACITY = 0.7019608f
    // 128/255
    const val FAINT_OPACITY = 0.5019608f
}
