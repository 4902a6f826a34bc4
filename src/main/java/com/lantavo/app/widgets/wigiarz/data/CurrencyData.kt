/*
 * Holds the widget's display state: the selected codes, cached quotes and failed codes keyed by
 * code, an offline flag, and bitmaps keyed by URL. Its lookups resolve a code to its quote,
 * failure state, icon bitmap and newest fetch time.
 */
package com.lantavo.app.widgets.wigiarz.data

import android.graphics.Bitmap
import com.lantavo.app.widgets.wigiarz.utils.CachedQuote
import com.lantavo.app.widgets.wigiarz.utils.CurrencyQuote
import com.lantavo.app.widgets.wigiarz.utils.DEFAULT_CURRENCY_CODES

data class CurrencyData(
    val codes: List<String> = DEFAULT_CURRENCY_CODES,
    val quotes: Map<String, CachedQuote> = emptyMap(),
    val failed: Set<String> = emptySet(),
    val offline: Boolean = false,
    val images: Map<String, Bitmap> = emptyMap(),

    //icon URLs are kept per code here as well, used when a code has no cached quote icon
    val iconUrls: Map<String, String> = emptyMap()
) {
    fun quote(code: String): CurrencyQuote? = quotes[code]?.quote

    /**
     * A cached quote overrides a failure entry, so a code is reported failed only while no quote
     * exists for it.
     */
    fun hasFailed(code: String): Boolean = code in failed && code !in quotes

    /**
     * Newest fetchedAt across the selected codes; a code without a quote counts as 0, and an empty
     * code list also gives 0.
     */
    fun updatedAt(): Long = codes.maxOfOrNull { quotes[it]?.fetchedAt ?: 0L } ?: 0L

    fun image(url: String?): Bitmap? = url?.let { images[it] }

    /**
     * The quote's own icon URL wins; iconUrls is used only when there is no quote or its icon is
     * null.
     */
    fun iconOf(code: String): Bitmap? = image(quotes[code]?.quote?.icon ?: iconUrls[code])
}
