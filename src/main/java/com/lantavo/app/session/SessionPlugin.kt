package com.lantavo.app.session

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.lantavo.app.widgets.Widgets

/**
 * SessionPlugin — the JS bridge that mirrors the signed-in session from the web layer
 * into the shared [SessionStore] where native widgets read it.
 *
 *  - `read`  → current session, or an empty object when signed out
 *  - `save`  → persist `{ accessToken, refreshToken }`
 *  - `clear` → drop the session (sign-out)
 */
@CapacitorPlugin(name = "LantavoSession")
class SessionPlugin : Plugin() {

    /** Returns `{ accessToken, refreshToken? }`, or resolves empty when signed out. */
    @PluginMethod
    fun read(call: PluginCall) {
        val existing = SessionStore.current(context)
        val out = JSObject()
        // When signed out, this resolves with an empty object instead of rejecting.
        if (existing != null) {
            out.put("accessToken", existing.accessToken)
            existing.refreshToken?.let { out.put("refreshToken", it) }
        }
        call.resolve(out)
    }

    /** Persists the session; rejects when `accessToken` is missing. */
    @PluginMethod
    fun save(call: PluginCall) {
        val accessToken = call.getString("accessToken")
        // A blank token is rejected like a missing one, because SessionStore treats a stored blank
        // token as signed out.
        if (accessToken.isNullOrBlank()) {
            call.reject("accessToken is required")
            return
        }
        // This is checked before saving, so the widgets are notified only on a signed-out to
        // signed-in change, not on a token refresh.
        val wasSignedIn = SessionStore.current(context) != null
        SessionStore.save(
            context,
            Session(accessToken = accessToken, refreshToken = call.getString("refreshToken")),
        )
        if (!wasSignedIn) {
            // Signed out → in: let the widgets react to the new session.
            Widgets.onSessionChanged(context)
        }
        call.resolve()
    }

    /** Drops the session (sign-out); widgets are only notified when one existed. */
    @PluginMethod
    fun clear(call: PluginCall) {
        // This must be read before clearing, or the transition would never be seen.
        val wasSignedIn = SessionStore.current(context) != null
        SessionStore.clear(context)
        if (wasSignedIn) {
            Widgets.onSessionChanged(context)
        }
        call.resolve()
    }
}
