/*
 * Returns the top-level "data" string from a JSON reply, or null if the reply is malformed,
 * non-string or blank.
 */
package com.lantavo.app.network

import org.json.JSONException
import org.json.JSONObject

internal object ApiReplies {
    fun accessToken(json: String): String? = try {
        JSONObject(json).opt("data") as? String
    } catch (_: JSONException) {
        null
    }?.takeIf(String::isNotBlank)
}
