package com.lantavo.app.widgets.wigiarz.utils

private const val PRICE_SHARE = 0.2F

/**
 * The share stays capped at 0.2 and shrinks past eight characters: length 10 gives 1.6 / 10 =
 * 0.16.
 */
private const val PRICE_FIT = 1.6F

private const val WIDE_PADDING = 0.2F

private const val WIDE_PRICE_HEIGHT = 0.3F

/** How much of a row a price may take, larger for a short one. */
fun priceShare(length: Int): Float =
    if (length <= 0) PRICE_SHARE else minOf(PRICE_SHARE, PRICE_FIT / length)

/** The factor a price's size is scaled by, relative to the full share. */
fun priceFit(length: Int): Float = priceShare(length) / PRICE_SHARE

/** The size a wide widget's price is drawn at: tall, narrowed to fit. */
fun widePriceSize(width: Float, height: Float, length: Int): Float {
    val tall = height * WIDE_PRICE_HEIGHT
    // Zero or negative lengths would divide by zero, so they get the full height.
    if (length <= 0) return tall
    return minOf(tall, (width - height * WIDE_PADDING) * PRICE_FIT / length)
}
