package com.lantavo.app.widgets.core

import org.json.JSONException
import org.json.JSONObject

/** GET /extension/@me body → pro | null (unknown). Reads `isVip` from `data`, or from the root when there is no `data`. */
object ProReplies {

    fun isPro(json: String): Boolean? = try {
        val root = JSONObject(json)
        val data = root.optJSONObject("data") ?: root
        // A present isVip that is neither boolean nor a "true"/"false" string reads as false, not
        // unknown.
        if (data.has("isVip")) data.optBoolean("isVip", false) else null
    } catch (_: JSONException) {
        null
    }
}
