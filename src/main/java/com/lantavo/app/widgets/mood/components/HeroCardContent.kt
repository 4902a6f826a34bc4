package com.lantavo.app.widgets.mood.components

import androidx.annotation.DrawableRes
import androidx.glance.unit.ColorProvider
import com.lantavo.app.widgets.mood.utils.Mascot

/**
 * Everything the card draws, computed in one place.
 */
data class HeroCardContent(
    @DrawableRes val backdrop: Int,
    val label: String,
    val labelColor: ColorProvider,
    val labelOpacity: Float,
    val number: String,
    val sub: String,
    val pill: String?,
    /** Whether the pill is an action. */
    val pillIsAction: Boolean,
    val mascot: Mascot,
)
