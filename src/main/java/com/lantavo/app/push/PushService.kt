package com.lantavo.app.push

import com.getcapacitor.JSObject
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM tokens and messages and forwards them onto PushBridge, showing a rich
 * notification itself for data-only messages that arrive while the app is in the background.
 */
class PushService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        // Ensured here too because the service can run without the plugin ever loading.
        PushChannel.ensure(this)
    }

    override fun onNewToken(token: String) = PushBridge.tokenRefreshed(token)

    override fun onMessageReceived(message: RemoteMessage) {
        val data = JSObject()
        message.notification?.title?.let { data.put("title", it) }
        message.notification?.body?.let { data.put("body", it) }
        // Data keys are put last, so a data "title" or "body" overrides the notification's.
        message.data.forEach { (key, value) -> data.put(key, value) }
        // A notification shown here is not forwarded to the bridge; foreground or
        // notification-payload messages are.
        if (message.notification == null && !PushBridge.foreground) {
            // Android does not auto-display a data-only push, so notify from here.
            RichNotification.show(this, message.data)
            return
        }
        PushBridge.received(data)
    }
}
