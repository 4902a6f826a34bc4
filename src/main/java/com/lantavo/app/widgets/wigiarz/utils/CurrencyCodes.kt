/*
 * Reads and writes the selected code list as a JSON array. parse falls back to
 * DEFAULT_CURRENCY_CODES for null or malformed input.
 */
package com.lantavo.app.widgets.wigiarz.utils

import org.json.JSONArray
import org.json.JSONException

object CurrencyCodes {
    fun parse(json: String?): List<String> {
        val array = json?.let {
            try {
                JSONArray(it)
            } catch (e: JSONException) {
                null
            }
        } ?: return DEFAULT_CURRENCY_CODES
        // Non-string and blank items are dropped and duplicates removed in first-seen order, e.g.
        // ["USD", 5, "", "USD"] gives [USD]; a valid empty array gives an empty list, not the
        // defaults.
        return buildList {
            for (i in 0 until array.length()) {
                val code = array.opt(i) as? String
                if (!code.isNullOrBlank()) add(code)
            }
        }.distinct()
    }

    fun encode(codes: List<String>): String = JSONArray(codes).toString()
}
