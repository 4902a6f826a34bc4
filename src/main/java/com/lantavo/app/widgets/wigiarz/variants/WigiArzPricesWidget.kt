/*
 * Renders a Glance home-screen widget that lists currency prices for a signed-in user. data loads
 * the currency repository, then Content picks one of four views: an empty state, a failed state, a
 * skeleton loading list or the price list. Prices and PriceList turn codes into quotes and lay out
 * a header plus a lazy column, with sizes derived from the widget size through listScale and
 * rowHeight. ListRow measures the price and change text to work out how wide the name column may
 * be, and SkeletonRow keeps the same layout with placeholder bars. Every row and the header are
 * built as lists of parts passed through inReadingOrder.
 */
package com.lantavo.app.widgets.wigiarz.variants

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.LocalSize
import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.SignedInWidget
import com.lantavo.app.widgets.wigiarz.components.EmptyState
import com.lantavo.app.widgets.wigiarz.components.FailedState
import com.lantavo.app.widgets.wigiarz.components.currencyNames
import com.lantavo.app.widgets.wigiarz.data.CurrencyData
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.itemsIndexed
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import com.lantavo.app.R
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.SkeletonBar
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.WidgetFrame
import com.lantavo.app.widgets.core.inReadingOrder
import com.lantavo.app.widgets.core.measureText
import com.lantavo.app.widgets.core.openApp
import com.lantavo.app.widgets.core.readingEnd
import com.lantavo.app.widgets.core.readingStart
import com.lantavo.app.widgets.core.stableItemId
import com.lantavo.app.widgets.wigiarz.components.ChangeLabel
import com.lantavo.app.widgets.wigiarz.components.CurrencyMark
import com.lantavo.app.widgets.wigiarz.components.CurrencyNames
import com.lantavo.app.widgets.wigiarz.utils.CurrencyQuote
import com.lantavo.app.widgets.wigiarz.utils.LIST_ROWS
import com.lantavo.app.widgets.wigiarz.utils.clockText
import com.lantavo.app.widgets.wigiarz.utils.listScale
import com.lantavo.app.widgets.wigiarz.utils.priceChange
import com.lantavo.app.widgets.wigiarz.utils.priceFit
import com.lantavo.app.widgets.wigiarz.utils.quotePrice
import java.util.Locale

/** Per-currency prices. */
class WigiArzPricesWidget : SignedInWidget<CurrencyData>() {
    override val screen = AppScreen.CURRENCIES
    /**
     * Calls load on the repository before reading its data, so the widget draws whatever state
     * load leaves behind.
     */
    override suspend fun data(context: Context) = CurrencyRepository.get(context).run { load(); data }
    @Composable
    override fun Content(data: CurrencyData) {
        val size = LocalSize.current
        val names = currencyNames()
        // Only codes that both lack a quote and have failed are dropped. A code still waiting for
        // its first quote stays in the list and later shows as a skeleton row.
        val codes = data.codes.filter { !(data.quote(it) == null && data.hasFailed(it)) }
        val anyQuoted = codes.any { data.quote(it) != null }
        // The smaller of the two dimensions sizes the empty and failed states, so they fit both
        // wide and tall widgets.
        val side = minOf(size.width, size.height)
        // Branch order matters. No codes at all shows the empty state. If every code was dropped,
        // or nothing is quoted while offline, the failed state is shown. Nothing quoted yet while
        // online shows loading. Otherwise the list is drawn, and any null quotes in it become
        // skeleton rows.
        when {
            data.codes.isEmpty() -> EmptyState(side, names, names.emptyBody)
            codes.isEmpty() || (!anyQuoted && data.offline) -> FailedState(side, names)
            !anyQuoted -> Loading(size.width, size.height, names)
            else -> Prices(data, codes, size.width, size.height, names)
        }
    }
}

// Resolves the given currency codes to quotes and shows them as a price list.
@Composable
private fun Prices(
    data: CurrencyData,
    codes: List<String>,
    width: Dp,
    height: Dp,
    names: CurrencyNames,
) {
    // Nulls are kept in place rather than filtered out, so unloaded currencies keep their position
    // in the list.
    val items = codes.map(data::quote)
    PriceList(data, items, width, height, names)
}

// The note under the title: the last known price when offline, the update
// time otherwise, and nothing before the first update.
private fun headerTime(data: CurrencyData, names: CurrencyNames): String? {
    val updatedAt = data.updatedAt()
    // An updatedAt of 0 means no update has happened yet, so the header shows no note.
    if (updatedAt == 0L) return null
    val time = clockText(updatedAt, CalendarClock.TIME_ZONE)
    return if (data.offline) names.lastPrice(time) else names.updated(time)
}

@Composable
private fun ListHeader(time: String?, scale: Float, names: CurrencyNames) {
    // The weighted spacer between the title and the time pushes the time to the far end of the
    // header row.
    val parts = listOf<@Composable RowScope.() -> Unit>(
        {
            FontText(
                names.title,
                R.font.liana_bold,
                WidgetColors.fgStrong,
                (11 * scale).dp,
            )
        },
        { Spacer(GlanceModifier.defaultWeight()) },
        {
            time?.let {
                FontText(
                    it,
                    R.font.liana_medium,
                    WidgetColors.fgStrong,
                    (9 * scale).dp,
                    alpha = WidgetColors.FAINT_OPACITY,
                )
            }
        },
    )
    Row(
        modifier = GlanceModifier.fillMaxWidth().height((18 * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        parts.inReadingOrder().forEach { it(this) }
    }
}

// The rows share the height left under the frame padding and the header,
// clamped between 48 and 68 scaled dp.
private fun rowHeight(height: Dp, scale: Float, count: Int): Dp {
    // The 24 covers the 12 dp frame padding on each side, and the 18 is the header height. For
    // example, with height 200 dp, scale 1 and count 3, the result is (200 - 24 - 18) / 3 ≈ 52.7
    // dp, which stays inside the clamp. A count of 0 is raised to 1 so the division never divides
    // by zero.
    return ((height - (24 * scale).dp - (18 * scale).dp) / count.coerceAtLeast(1)).coerceIn(
        (48 * scale).dp,
        (68 * scale).dp,
    )
}

@Composable
private fun PriceList(
    data: CurrencyData,
    items: List<CurrencyQuote?>,
    width: Dp,
    height: Dp,
    names: CurrencyNames,
) {
    val scale = listScale(width.value, height.value)
    // Rows are narrower than the widget by the 12 dp frame padding on both sides.
    val rowWidth = width - (24 * scale).dp
    WidgetFrame(padding = (12 * scale).dp, horizontalAlignment = Alignment.CenterHorizontally) {
        ListHeader(headerTime(data, names), scale, names)
        LazyColumn(GlanceModifier.fillMaxWidth().defaultWeight()) {
            // Item ids come from the currency code, or from "#index" for a row without a quote.
            // Row height is computed for at most LIST_ROWS rows, so a longer list scrolls instead
            // of shrinking its rows.
            itemsIndexed(
                items,
                itemId = { index, quote -> stableItemId(quote?.code ?: "#$index") },
            ) { _, quote ->
                ListRow(
                    data,
                    quote,
                    scale,
                    rowWidth,
                    rowHeight(height, scale, minOf(items.size, LIST_ROWS)),
                    names,
                )
            }
        }
    }
}

@Composable
private fun ListRow(
    data: CurrencyData,
    quote: CurrencyQuote?,
    scale: Float,
    width: Dp,
    height: Dp,
    names: CurrencyNames,
) {
    // A missing quote draws a placeholder of the same height, so the list does not jump once the
    // quote arrives.
    if (quote == null) return SkeletonRow(scale, height)

    val price = quotePrice(quote)
    val change = priceChange(quote)
    val context = LocalContext.current
    // The base 13.5 scaled dp is multiplied by priceFit for the price string's length, so the
    // factor depends on how many characters the price has.
    val priceSize = (13.5f * scale).dp * priceFit(price.value.length)
    val changeSize = (9 * scale).dp
    // The name column gets the row width left after the mark, the spacer and
    // the wider of the price and the change label.
    val priceWidth = measureText(context, price.value, R.font.liana_black, priceSize)
    val changeWidth = change?.let {
        // The change label is reserved its text width plus 1.2 times its font size. With no
        // change, it takes no width.
        measureText(context, it.amount, R.font.liana_bold, changeSize) + changeSize * 1.2f
    } ?: 0.dp
    val gap = (4 * scale).dp
    // For example, with width 200 dp, scale 1, a 60 dp price, a 40 dp change and a 4 dp gap, the
    // name gets 200 - 39 - 60 - 4 = 97 dp.
    val nameWidth = width - (39 * scale).dp - maxOf(priceWidth, changeWidth) - gap

    // Row parts are placed in reading order, so they flip for right-to-left text.
    val start = listOf<@Composable RowScope.() -> Unit>(
        { CurrencyMark(quote, data, (26 * scale).dp) },
        { Spacer(GlanceModifier.width((7 * scale).dp)) },
        {
            Column(horizontalAlignment = readingStart()) {
                FontText(
                    quote.name,
                    R.font.liana_bold,
                    WidgetColors.fgStrong,
                    (12 * scale).dp,
                    maxWidth = nameWidth,
                )
                FontText(
                    quote.code.uppercase(Locale.ROOT),
                    R.font.liana_medium,
                    WidgetColors.fgStrong,
                    (9 * scale).dp,
                    alpha = WidgetColors.MUTED_OPACITY,
                    maxWidth = nameWidth,
                )
            }
        },
    )
    // The price sits above the optional change label, aligned to the reading end of the row.
    val end: @Composable RowScope.() -> Unit = {
        Column(horizontalAlignment = readingEnd()) {
            FontText(
                price.value,
                R.font.liana_black,
                WidgetColors.fgStrong,
                priceSize,
            )
            change?.let { ChangeLabel(it, changeSize) }
        }
    }
    val parts = listOf<@Composable RowScope.() -> Unit>(
        {
            Row(verticalAlignment = Alignment.CenterVertically) {
                start.inReadingOrder().forEach { it(this) }
            }
        },
        { Spacer(GlanceModifier.defaultWeight()) },
        end,
    )

    // The whole row is one tap target that opens the app on the currencies screen.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(height)
            .clickable(openApp(AppScreen.CURRENCIES)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        parts.inReadingOrder().forEach { it(this) }
    }
}

/**
 * Mirrors ListRow's layout: a 26 scaled dp circle in place of the mark, two bars for the name and
 * code, and two bars for the price and change.
 */
@Composable
private fun SkeletonRow(scale: Float, height: Dp) {
    val start = listOf<@Composable RowScope.() -> Unit>(
        { SkeletonBar((26f * scale).dp, (26f * scale).dp, circle = true) },
        { Spacer(GlanceModifier.width((7 * scale).dp)) },
        {
            Column(horizontalAlignment = readingStart()) {
                SkeletonBar((48 * scale).dp, (9 * scale).dp)
                Spacer(GlanceModifier.height((4 * scale).dp))
                SkeletonBar((26 * scale).dp, (7 * scale).dp)
            }
        },
    )
    val end: @Composable RowScope.() -> Unit = {
        Column(horizontalAlignment = readingEnd()) {
            SkeletonBar((46 * scale).dp, (11 * scale).dp)
            Spacer(GlanceModifier.height((4 * scale).dp))
            SkeletonBar((28 * scale).dp, (7 * scale).dp)
        }
    }
    val parts = listOf<@Composable RowScope.() -> Unit>(
        {
            Row(verticalAlignment = Alignment.CenterVertically) {
                start.inReadingOrder().forEach { it(this) }
            }
        },
        { Spacer(GlanceModifier.defaultWeight()) },
        end,
    )

    Row(
        modifier = GlanceModifier.fillMaxWidth().height(height),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        parts.inReadingOrder().forEach { it(this) }
    }
}

@Composable
private fun Loading(width: Dp, height: Dp, names: CurrencyNames) {
    val scale = listScale(width.value, height.value)
    WidgetFrame(padding = (12 * scale).dp, horizontalAlignment = Alignment.CenterHorizontally) {
        ListHeader(null, scale, names)
        // Draws exactly LIST_ROWS placeholder rows in a plain column without a lazy list, sized as
        // if the list held LIST_ROWS items. The header gets no time, because nothing has been
        // loaded yet.
        repeat(LIST_ROWS) {
            SkeletonRow(scale, rowHeight(height, scale, LIST_ROWS))
        }
    }
}
