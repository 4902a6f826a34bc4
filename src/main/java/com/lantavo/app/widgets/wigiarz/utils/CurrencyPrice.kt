package com.lantavo.app.widgets.wigiarz.utils

import com.lantavo.app.widgets.core.withPersianDigits
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong

private const val NO_PRICE = "-"

private const val TENTHS = 10

private const val THOUSANDS_SEPARATOR = '\u066C'

private const val DECIMAL_SEPARATOR = '\u066B'

/** Currencies quoted in dollars rather than Rials. */
private val DOLLAR_PRICED = listOf("btc")


/** Groups the digits of [number] in threes, like 1,234,567. */
private fun grouped(number: Double): String {
    // US symbols fix the separators to ',' and '.', which persianNumber then swaps; up to three
    // decimals are kept, so 1234567.8 becomes "1,234,567.8".
    val format = DecimalFormat("#,##0.###", DecimalFormatSymbols(Locale.US))
    format.roundingMode = RoundingMode.HALF_UP
    return format.format(number)
}

/** Writes a grouped number in Persian digits and separators. */
private fun persianNumber(text: String): String =
    text.withPersianDigits()
        .replace(',', THOUSANDS_SEPARATOR)
        .replace('.', DECIMAL_SEPARATOR)

/** True when a quote is priced in dollars. */
fun isDollarPriced(quote: CurrencyQuote): Boolean =
    quote.useDollar || DOLLAR_PRICED.contains(quote.code.lowercase())

/** Formats a quote's live price for its row. */
fun quotePrice(quote: CurrencyQuote): QuotePrice {
    val dollars = isDollarPriced(quote)
    // Dollar-priced quotes show price and the rest show rialPrice; a missing one is shown as
    // NO_PRICE.
    val number = if (dollars) quote.price else quote.rialPrice
    val text = number?.let { persianNumber(grouped(it)) } ?: NO_PRICE
    return QuotePrice(text, isDollar = dollars)
}

/** Judges a change, treating one that rounds to under a tenth of a percent as flat. */
fun priceDirection(changePercentage: Double): PriceDirection {
    // Compares tenths of a percent, so 0.04 gives 0 and is FLAT, while 0.06 gives 1 and counts.
    val tenths = (abs(changePercentage) * TENTHS).roundToLong()
    return when {
        tenths == 0L -> PriceDirection.FLAT
        changePercentage > 0 -> PriceDirection.UP
        else -> PriceDirection.DOWN
    }
}

/**
 * Measures the cash the change moved the price by, working back from
 * the present price to the price the percentage started from.
 */
fun priceChange(quote: CurrencyQuote): PriceChange? {
    val base = (if (isDollarPriced(quote)) quote.price else quote.rialPrice) ?: return null
    val changePercentage = quote.changePercentage
    // Works back from the current price. At 110 with a 10% rise, 110 * 10 / 110 = 10, so the price
    // started at 100.
    val change = base * changePercentage / (100 + changePercentage)
    // A change of -100% divides by zero, so no amount is given.
    if (!change.isFinite()) return null
    // An amount that rounds to zero at three decimals is left out rather than shown as a move.
    val text = grouped(abs(change)).takeIf { it != "0" } ?: return null
    return PriceChange(persianNumber(text), priceDirection(changePercentage))
}

/** Writes the time of [millis] in [zoneId] as HH:mm, like "۱۲:۳۴". */
fun clockText(millis: Long, zoneId: String): String {
    val clock = Calendar.getInstance(TimeZone.getTimeZone(zoneId))
    clock.timeInMillis = millis
    // Hours and minutes are zero-padded before the digits are swapped, so 9:05 becomes "09:05".
    return (clock.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0') +
        ":${clock.get(Calendar.MINUTE).toString().padStart(2, '0')}")
            .withPersianDigits()
}

/** Draws the mark a price is measured in. */
fun symbolOf(quote: CurrencyQuote): String {
    val symbol = SYMBOLS[quote.code.uppercase()]
    if (symbol == null) {
        val name = quote.name.trim()
        // Unknown codes use the first character of the name, or nothing when the name is blank.
        return if (name.isEmpty()) "" else name.take(1)
    }
    return symbol
}

private val SYMBOLS = mapOf(
    "USD" to "$",
    "EUR" to "€",
    "GBP" to "£",
)
