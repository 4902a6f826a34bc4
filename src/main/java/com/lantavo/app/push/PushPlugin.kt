/*
 * Exposes push to the WebView as a Capacitor plugin that reports notification permission, fetches
 * the FCM token and emits events. Loading creates the notification channel, attaches the plugin to
 * PushBridge and replays any tap buffered in PushTaps. Resume and pause set PushBridge.foreground,
 * which PushService reads to decide whether to draw a data-only notification itself. Destroy
 * detaches the plugin so later taps are buffered instead.
 */
package com.lantavo.app.push

import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/** The native push surface exposed to the WebView: permission state, token, and events. */
@CapacitorPlugin(
    name = "LantavoPush",
    permissions = [Permission(alias = PushPlugin.ALIAS, strings = ["android.permission.POST_NOTIFICATIONS"])],
)
class PushPlugin : Plugin() {

    companion object {
        const val ALIAS = "notifications"
        private const val GRANTED = "granted"
        private const val DENIED = "denied"
        private const val PROMPT = "prompt"
        private const val UNSUPPORTED = "unsupported"
    }

    override fun load() {
        PushChannel.ensure(context)
        PushBridge.attach(this)
        // Deliver a tap that was buffered before this plugin was attached.
        PushTaps.take()?.let { emit("tap", it) }
    }

    override fun handleOnResume() {
        PushBridge.foreground = true
    }

    override fun handleOnPause() {
        PushBridge.foreground = false
    }

    override fun handleOnDestroy() {
        PushBridge.foreground = false
        PushBridge.attach(null)
    }

    /**
     * The true argument retains the event until a listener registers, so a tap replayed during
     * load is not lost.
     */
    fun emit(name: String, data: JSObject) = notifyListeners(name, data, true)

    private fun configured() = FirebaseApp.getApps(context).isNotEmpty()

    private fun state(): String {
        if (!configured()) return UNSUPPORTED
        // Below API 33 there is no runtime notification permission, so the state is only granted
        // or denied, never prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) GRANTED else DENIED
        }
        return when (getPermissionState(ALIAS)) {
            PermissionState.GRANTED -> GRANTED
            PermissionState.DENIED -> DENIED
            else -> PROMPT
        }
    }

    @PluginMethod
    fun permission(call: PluginCall) {
        call.resolve(JSObject().put("state", state()))
    }

    @PluginMethod
    fun requestPermission(call: PluginCall) {
        // Only the prompt state opens the system dialog; granted, denied and unsupported resolve
        // at once.
        if (state() != PROMPT) {
            call.resolve(JSObject().put("state", state()))
            return
        }
        // Capacitor finds the callback by the name "answered", so renaming that method means
        // changing this string too.
        requestPermissionForAlias(ALIAS, call, "answered")
    }

    @PermissionCallback
    private fun answered(call: PluginCall) {
        // The state is read again after the dialog, so the result reflects the user's answer.
        call.resolve(JSObject().put("state", state()))
    }

    @PluginMethod
    fun token(call: PluginCall) {
        if (!configured()) {
            call.reject("NOT_CONFIGURED")
            return
        }
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            // A failed task throws from getResult, so read it only on success.
            val value = if (task.isSuccessful) task.result else null
            // An empty token string is rejected the same way as a failed task.
            if (task.isSuccessful && !value.isNullOrEmpty()) {
                call.resolve(JSObject().put("token", value))
            } else {
                call.reject("NO_TOKEN")
            }
        }
    }
}
