/*
 * Parses a market-snapshot JSON body into a CurrencyQuote, reading fields from a "data" object
 * when it looks like a quote and from the root otherwise. Values are read leniently: text takes
 * strings or finite numbers, numbers take numbers or numeric strings, and malformed input becomes
 * empty or null instead of throwing.
 */
package com.lantavo.app.widgets.wigiarz.utils

import org.json.JSONException
import org.json.JSONObject

/** Reads a quote out of a market snapshot. */
object CurrencyReplies {

    /**
     * Builds the quote for [code], named from the Persian name
     * when there is one. A body with neither a price nor a rial price
     * has none.
     */
    fun quote(code: String, json: String): CurrencyQuote? {
        val root = objectOf(json) ?: return null
        // The "data" object is used only when it has a name or price; for
        // {"data":{"rate":1},"price":5} the price 5 is read from the root.
        val quote = root.optJSONObject("data")
            ?.takeIf { it.has("name") || it.has("price") }
            ?: root
        if (!quote.has("price") && !quote.has("rialPrice")) return null
        val names = quote.optJSONObject("name")
        // Falls back from the Persian name to the English one, then to [code].
        val name = textOf(names, "fa")
            .ifEmpty { textOf(names, "en") }
            .ifEmpty { code }
        return CurrencyQuote(
            code = code,
            name = name,
            icon = textOf(quote, "icon").ifEmpty { null },
            price = numberOrNull(quote.opt("price")),
            rialPrice = numberOrNull(quote.opt("rialPrice")),
            changePercentage = numberOrNull(quote.opt("changePercentage")) ?: 0.0,
            useDollar = quote.opt("useDollar") == true,
            period = textOf(quote, "period"),
        )
    }

    private fun objectOf(json: String): JSONObject? =
        try {
            JSONObject(json)
        } catch (_: JSONException) {
            null
        }

    private fun textOf(source: JSONObject?, key: String): String =
        when (val value = source?.opt(key)) {
            is String -> value.trim()
            is Number -> if (value.toDouble().isFinite()) value.toString().trim() else ""
            else -> ""
        }

    private fun numberOrNull(value: Any?): Double? {
        val number = when (value) {
            is Number -> value.toDouble()
            is String -> if (value.isNotBlank()) value.trim().toDoubleOrNull() else null
            else -> null
        }
        // NaN and infinities become null, like blank or unparseable strings; " 12.5 " gives 12.5.
        return number?.takeIf { it.isFinite() }
    }

}
