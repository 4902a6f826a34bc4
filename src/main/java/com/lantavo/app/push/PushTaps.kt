package com.lantavo.app.push

import com.getcapacitor.JSObject

/** One slot for a tap that arrived before the plugin was attached to hear it. */
object PushTaps {
    @Volatile private var waiting: JSObject? = null

    fun keep(data: JSObject) {
        // Only the latest tap is kept; an earlier one is replaced.
        waiting = data
    }

    /**
     * Clears the slot so each tap is delivered once.
     */
    fun take(): JSObject? = waiting.also { waiting = null }
}
