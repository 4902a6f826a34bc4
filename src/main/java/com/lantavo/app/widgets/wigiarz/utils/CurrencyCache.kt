/*
 * Converts cached quotes to and from one JSON object keyed by code, each value holding fetchedAt
 * plus the quote fields. encode writes a missing icon or price as JSON null. decode reads it back
 * leniently, turning malformed text into an empty map and invalid entries into skips or defaults.
 */
package com.lantavo.app.widgets.wigiarz.utils

import org.json.JSONException
import org.json.JSONObject

object CurrencyCache {
    fun encode(quotes: Map<String, CachedQuote>): String {
        val json = JSONObject()
        for ((key, cached) in quotes) {
            val quote = cached.quote
            json.put(
                key, JSONObject()
                    .put("fetchedAt", cached.fetchedAt)
                    .put("name", quote.name)
                    .put("icon", quote.icon ?: JSONObject.NULL)
                    .put("price", quote.price ?: JSONObject.NULL)
                    .put("rialPrice", quote.rialPrice ?: JSONObject.NULL)
                    .put("changePercentage", quote.changePercentage)
                    .put("useDollar", quote.useDollar)
                    .put("period", quote.period)
            )
        }
        return json.toString()
    }

    fun decode(json: String): Map<String, CachedQuote> {
        val root = try {
            JSONObject(json)
        } catch (e: JSONException) {
            // Malformed JSON discards the whole cache instead of propagating the exception.
            return emptyMap()
        }

        return root.keys().asSequence().mapNotNull { key ->
            val entry = root.optJSONObject(key) ?: return@mapNotNull null
            val name = entry.optString("name")
            // A non-object value or a blank name skips only that entry; the remaining entries
            // still decode.
            if (name.isBlank()) return@mapNotNull null
            // The type check on icon stops a stored JSON null from coming back as text; prices
            // that are not finite numbers become null, e.g. a stored string "12" is not a Number
            // and decodes as null, while a bad changePercentage falls back to 0.0.
            val quote = CurrencyQuote(
                code = key,
                name = name,
                icon = entry.optString("icon").takeIf { entry.opt("icon") is String && it.isNotBlank() },
                price = (entry.opt("price") as? Number)
                    ?.toDouble()?.takeIf { it.isFinite() },
                rialPrice = (entry.opt("rialPrice") as? Number)
                    ?.toDouble()?.takeIf { it.isFinite() },
                changePercentage = entry.optDouble("changePercentage", 0.0)
                    .takeIf { it.isFinite() } ?: 0.0,
                useDollar = entry.optBoolean("useDollar", false),
                period = entry.optString("period")
            )
            // A missing fetchedAt decodes as 0.
            key to CachedQuote(quote, entry.optLong("fetchedAt", 0))
        }.toMap()
    }
}
