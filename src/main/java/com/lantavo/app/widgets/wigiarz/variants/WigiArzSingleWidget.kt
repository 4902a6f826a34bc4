/*
 * Renders a home-screen widget that shows one chosen currency's quote. The data method loads the
 * shared currency repository and hands its flow to the base widget, and Content decides what to
 * draw for each value. Pro status is checked first, then whether a code is selected and whether
 * its quote exists or its fetch failed. Price and Loading size every element from the widget's
 * height through the fraction constants at the end, and each state's click opens the currency
 * picker for this widget's id.
 */
package com.lantavo.app.widgets.wigiarz.variants

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.min
import androidx.glance.LocalSize

import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.ProLocked
import com.lantavo.app.widgets.core.ProState
import com.lantavo.app.widgets.core.SignedInWidget
import com.lantavo.app.widgets.core.proState
import com.lantavo.app.widgets.core.widgetId
import com.lantavo.app.widgets.wigiarz.WigiArzState
import com.lantavo.app.widgets.wigiarz.components.EmptyState
import com.lantavo.app.widgets.wigiarz.components.FailedState
import com.lantavo.app.widgets.wigiarz.components.currencyNames
import com.lantavo.app.widgets.wigiarz.data.CurrencyData
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository
import com.lantavo.app.widgets.wigiarz.picker.CurrencyPickerActivity

import kotlinx.coroutines.flow.StateFlow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import com.lantavo.app.R
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.SkeletonBar
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.WidgetFrame
import com.lantavo.app.widgets.core.inReadingOrder
import com.lantavo.app.widgets.core.readingStart
import com.lantavo.app.widgets.wigiarz.components.ChangeLabel
import com.lantavo.app.widgets.wigiarz.components.CurrencyMark
import com.lantavo.app.widgets.wigiarz.components.CurrencyNames
import com.lantavo.app.widgets.wigiarz.utils.CurrencyQuote
import com.lantavo.app.widgets.wigiarz.utils.priceChange
import com.lantavo.app.widgets.wigiarz.utils.quotePrice
import com.lantavo.app.widgets.wigiarz.utils.widePriceSize

/** The single-currency widget. */
class WigiArzSingleWidget : SignedInWidget<CurrencyData>() {

    override val screen = AppScreen.CURRENCIES

    /**
     * repository.load() is called before the flow is returned, so the flow handed back is the
     * repository's shared data rather than a copy made here.
     */
    override suspend fun data(context: Context): StateFlow<CurrencyData> {
        val repository = CurrencyRepository.get(context)
        repository.load()
        return repository.data
    }

    @Composable
    override fun Content(data: CurrencyData) {
        val size = LocalSize.current
        val names = currencyNames()
        // The smaller side suits the square-ish states (ProLocked, EmptyState, FailedState): a
        // 250×110 dp widget gives side = 110 dp.
        val side = min(size.width, size.height)
        val code = WigiArzState.currentCode()
        val quote = code?.let { data.quote(it) }
        // A missing quote counts as failed only when a code is chosen and either the data is
        // offline or that code's fetch failed; otherwise the missing quote is treated as still
        // loading.
        val failed = code != null && quote == null && (data.offline || data.hasFailed(code))
        val open = CurrencyPickerActivity.open(widgetId())

        // FREE shows the lock and UNKNOWN shows the skeleton, so no currency content is drawn
        // until Pro status is known to be neither.
        when (proState()) {
            ProState.FREE -> ProLocked(side)
            ProState.UNKNOWN -> Loading(size.width, size.height, open)
            else -> when {
                code == null -> EmptyState(side, names, names.emptyPick, open)
                failed -> FailedState(side, names, open)
                // A chosen code with no quote and no failure reaches this branch and shows the
                // same skeleton as the UNKNOWN state.
                quote == null -> Loading(size.width, size.height, open)
                else -> Price(data, quote, size.width, size.height, names, open)
            }
        }
    }
}

@Composable
private fun Price(
    data: CurrencyData,
    quote: CurrencyQuote,
    w: Dp,
    h: Dp,
    names: CurrencyNames,
    click: Action,
) {
    val price = quotePrice(quote)
    val change = priceChange(quote)
    val code = quote.code.uppercase()
    // Padding scales with height: h = 110 dp gives 11 dp on each side.
    val pad = h * PADDING

    // Logo + name + code on one row, then the price, then the unit + delta
    // on a full-width row. The name/code text is capped so the row
    // can't overflow on long names.
    val logoSize = h * ICON
    val identityGap = h * 0.06f
    // The space left for the name and code beside the logo: with w = 250 and h = 110 dp, that is
    // 250 − 22 − 33 − 6.6 = 188.4 dp.
    val titleMax = w - pad * 2 - logoSize - identityGap

    // Row parts are laid out in the current reading direction.
    val identity = listOf<@Composable RowScope.() -> Unit>(
        { CurrencyMark(quote, data, logoSize) },
        { Spacer(GlanceModifier.width(identityGap)) },
        {
            Column(horizontalAlignment = readingStart()) {
                FontText(
                    quote.name,
                    R.font.liana_bold,
                    WidgetColors.fgStrong,
                    h * NAME,
                    maxWidth = titleMax,
                )
                FontText(
                    code,
                    R.font.liana_medium,
                    WidgetColors.fgStrong,
                    h * CODE,
                    alpha = WidgetColors.MUTED_OPACITY,
                    maxWidth = titleMax,
                )
            }
        },
    )
    // The weighted spacer pushes the change label to the far edge of the full-width row, and the
    // label is skipped when priceChange returns null, leaving only the unit.
    val footer = listOf<@Composable RowScope.() -> Unit>(
        {
            FontText(
                names.unit(price.isDollar),
                R.font.liana_medium,
                WidgetColors.fgStrong,
                h * SMALL,
                alpha = WidgetColors.MUTED_OPACITY,
            )
        },
        { Spacer(GlanceModifier.defaultWeight()) },
        { if (change != null) ChangeLabel(change, h * SMALL) },
    )

    WidgetFrame(
        padding = pad,
        action = click,
        horizontalAlignment = readingStart(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each list of row parts goes through inReadingOrder and then every lambda is invoked
            // with this RowScope, so the order of the lists above is their logical order, not
            // their on-screen order.
            identity.inReadingOrder().forEach { it(this) }
        }
        Spacer(GlanceModifier.height(h * 0.04f))
        // The price's font size comes from widePriceSize using the raw dp values of width and
        // height and the length of the price text, so longer prices can be given a different size.
        FontText(
            price.value,
            R.font.liana_black,
            WidgetColors.fgStrong,
            widePriceSize(w.value, h.value, price.value.length).dp,
            lineHeight = PRICE_LINE,
        )
        Row(
            GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            footer.inReadingOrder().forEach { it(this) }
        }
    }
}

@Composable
private fun Loading(
    w: Dp,
    h: Dp,
    click: Action,
) {
    val pad = h * PADDING
    // The skeleton keeps the same frame, padding and height fractions as Price, so the widget
    // keeps its shape when the real price replaces it.
    WidgetFrame(
        padding = pad,
        action = click,
        horizontalAlignment = readingStart(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SkeletonBar(h * ICON, h * ICON, circle = true)
            Spacer(GlanceModifier.width(h * 0.06f))
            Column {
                SkeletonBar(w * 0.3f, h * NAME)
                Spacer(GlanceModifier.height(h * 0.04f))
                SkeletonBar(w * 0.15f, h * CODE)
            }
        }
        Spacer(GlanceModifier.height(h * 0.08f))
        // The price bar is 0.24 of the height, e.g. 26.4 dp when h = 110 dp.
        SkeletonBar(w * 0.5f, h * 0.24f)
        Spacer(GlanceModifier.height(h * 0.06f))
        SkeletonBar(w * 0.25f, h * SMALL)
    }
}

// Size fractions of the widget height.
private const val CODE = 0.1f
private const val ICON = 0.3f
private const val NAME = 0.14f
private const val PADDING = 0.1f
/**
 * Unlike the other constants, this value is passed to the price text as lineHeight and is never
 * multiplied by h.
 */
private const val PRICE_LINE = 1.05f
private const val SMALL = 0.11f
