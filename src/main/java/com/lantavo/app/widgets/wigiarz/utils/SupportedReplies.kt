/*
 * Turns the supported-currencies body, either a bare array or an object holding a "data" array,
 * into SupportedCurrency entries. Items that are not objects, or lack a non-blank key or a kind
 * CurrencyKind.of accepts, are skipped, and a blank Persian label falls back to the key.
 */
package com.lantavo.app.widgets.wigiarz.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Reads the supported-currencies answer of the quotes API. */
object SupportedReplies {

    /** Gives every supported currency, each key once, or null when the body is unreadable. */
    fun parse(json: String): List<SupportedCurrency>? {
        val list = try {
            when (val root = parseRoot(json)) {
                is JSONArray -> root
                is JSONObject -> root.optJSONArray("data")
                else -> null
            }
        } catch (_: JSONException) {
            null
        } ?: return null
        val result = ArrayList<SupportedCurrency>()
        for (index in 0 until list.length()) {
            val item = list.optJSONObject(index) ?: continue
            val key = item.optString("key").trim()
            val kind = CurrencyKind.of(item.optString("type"))
            if (key.isEmpty() || kind == null) continue
            val label = item.optJSONObject("label")?.optString("fa")?.trim().orEmpty()
            result.add(SupportedCurrency(key, kind, label.ifEmpty { key }))
        }
        // Keeps the first entry for each key, so a later duplicate with another kind or label is
        // dropped.
        return result.distinctBy { it.key }
    }

    private fun parseRoot(json: String): Any =
        if (json.trimStart().startsWith("[")) JSONArray(json) else JSONObject(json)
}
