package com.lantavo.app.widgets.core

import org.json.JSONException
import org.json.JSONObject

/** The outcome of one mood change message. A malformed message decodes
 *  to [SAVED]. */
enum class MoodChange {
    SAVED,
    REMOVED;

    companion object {
        /** Decodes one frame. A malformed frame decodes closed to [SAVED]. */
        fun from(json: String): MoodChange {
            try {
                val root = JSONObject(json)
                val nested = root.optJSONObject("data")
                val action = if (nested != null) {
                    // A non-blank nested action wins. Otherwise the top-level action is used.
                    nested.optString("action").ifBlank { root.optString("action") }
                } else {
                    root.optString("action")
                }
                // A missing or unknown action counts as SAVED.
                return if (action == "removed") REMOVED else SAVED
            } catch (_: JSONException) {
                // Unparseable JSON also counts as SAVED, never REMOVED.
                return SAVED
            }
        }
    }
}
