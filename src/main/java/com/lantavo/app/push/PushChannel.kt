package com.lantavo.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import com.lantavo.app.R

/** The single notification channel shared by the app's push notifications. */
object PushChannel {
    const val ID = "default"

    /** Idempotent; a no-op below Android 8. */
    fun ensure(context: Context) {
        // Notification channels only exist from Android 8 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Returning early leaves an existing channel's name and importance unchanged.
        if (manager.getNotificationChannel(ID) != null) return

        manager.createNotificationChannel(
            NotificationChannel(ID, context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }
}
