/*
 * Builds small Glance pieces for the currency widget: a currency mark, a price change label and a
 * retry action. CurrencyMark uses the image that CurrencyData returns for the quote's icon. When
 * there is no image, it draws the quote's symbol on a brand circle instead. ChangeLabel gathers
 * its pieces as composable lambdas and passes them through inReadingOrder before it emits them in
 * a Row. Sizes inside each piece scale from the size or text size passed in, using the fractions
 * at the end of the file.
 */
package com.lantavo.app.widgets.wigiarz.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width

import com.lantavo.app.R
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.inReadingOrder
import com.lantavo.app.widgets.wigiarz.data.CurrencyData
import com.lantavo.app.widgets.wigiarz.utils.symbolOf
import com.lantavo.app.widgets.wigiarz.utils.CurrencyQuote
import com.lantavo.app.widgets.wigiarz.utils.PriceChange
import com.lantavo.app.widgets.wigiarz.utils.PriceDirection

/** The icon for a currency, or its symbol on a brand circle when there is no icon. */
@Composable
internal fun CurrencyMark(quote: CurrencyQuote, data: CurrencyData, size: Dp) {
    // A null result selects the symbol fallback below.
    val icon = data.image(quote.icon)
    if (icon != null) {
        Image(ImageProvider(icon), contentDescription = null, modifier = GlanceModifier.size(size))
    } else {
        Box(
            modifier = GlanceModifier
                .size(size)
                .background(ImageProvider(R.drawable.widget_brand_fill_circle)),
            contentAlignment = Alignment.Center,
        ) {
            // The symbol text is 0.55 of the circle size, so a 40.dp mark gets 22.dp text.
            FontText(symbolOf(quote), R.font.liana_black, WidgetColors.brand, size * SYMBOL_SHARE, lineHeight = 1f)
        }
    }
}

/** The change amount, with an up or down arrow when the price moved. */
@Composable
internal fun ChangeLabel(change: PriceChange, textSize: Dp) {
    // Any direction other than UP, FLAT included, takes the down arrow and the danger color. For
    // FLAT only the color is shown, on the amount text.
    val arrow = if (change.direction == PriceDirection.UP) R.drawable.ic_currency_up else R.drawable.ic_currency_down
    val color = if (change.direction == PriceDirection.UP) WidgetColors.success else WidgetColors.danger

    // The pieces are held as lambdas so that inReadingOrder can reorder them before any of them is
    // emitted.
    val parts = buildList<@Composable () -> Unit> {
        // A flat change shows only the amount, with no arrow and no gap.
        if (change.direction != PriceDirection.FLAT) {
            // With a textSize of 20.dp, the arrow is 17.dp square and the gap after it is 5.dp.
            add { Image(ImageProvider(arrow), contentDescription = null, modifier = GlanceModifier.size(textSize * ARROW_SHARE)) }
            add { Spacer(GlanceModifier.width(textSize * ARROW_GAP)) }
        }
        add { FontText(change.amount, R.font.liana_bold, color, textSize) }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        parts.inReadingOrder().forEach { it() }
    }
}

/** An action that retries loading the currencies. */
internal fun retryCurrencies(): Action = actionRunCallback<RetryCurrenciesAction>()

/**
 * These are fractions of the size or text size handed to the composables above.
 */
private const val SYMBOL_SHARE = 0.55f
private const val ARROW_SHARE = 0.85f
private const val ARROW_GAP = 0.25f
