package com.lantavo.app.push

import android.content.Intent
import android.os.Bundle

import com.getcapacitor.JSObject

/**
 * Connects native push callbacks and notification taps to the attached PushPlugin.
 * Exposes only token refresh, message receipt, and tap delivery.
 */
object PushBridge {
    /** Intent extras carrying the tapped notification's destination. */
    private val TAP_KEYS = listOf("notificationId", "kind", "link")

    /**
     * Volatile because it is written by the plugin lifecycle and read from messaging service
     * callbacks on other threads.
     */
    @Volatile private var plugin: PushPlugin? = null

    /** True while the plugin's host is resumed. */
    @Volatile var foreground: Boolean = false

    fun attach(next: PushPlugin?) {
        plugin = next
    }

    fun tokenRefreshed(token: String) {
        // With no plugin attached the token is dropped, not stored.
        plugin?.emit("token", JSObject().put("token", token))
    }

    fun received(data: JSObject) {
        plugin?.emit("message", data)
    }

    /**
     * Turns a notification-tap intent into a "tap" event. Delivered live if the plugin is
     * attached, else stashed for the next time it attaches; the extras are removed either
     * way so one tap can't fire twice.
     */
    @JvmStatic
    fun handleIntent(intent: Intent?) {
        val extras = intent?.extras ?: return
        val data = JSObject()
        for (key in TAP_KEYS) {
            val value = extras.getString(key) ?: continue
            data.put(key, value)
        }
        // Without an id or link this is not a notification tap; the intent is left untouched.
        if (!data.has("notificationId") && !data.has("link")) return

        // Extras are removed before delivery, so handling the same intent again finds nothing.
        for (key in TAP_KEYS) intent.removeExtra(key)

        // Read once so a detach between the check and the emit can't null it.
        val current = plugin
        if (current != null) {
            current.emit("tap", data)
        } else {
            PushTaps.keep(data)
        }
    }
}
