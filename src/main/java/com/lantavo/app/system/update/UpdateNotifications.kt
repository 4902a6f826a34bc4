/*
 * Builds and posts the app-update notifications: one ongoing progress notice on a low-importance
 * channel, and ready or failed results on a default channel. Every builder first calls
 * ensureChannels, and both result methods cancel the progress notice before posting, so progress
 * and result never show together. All notices open MainActivity through the same PendingIntent,
 * and every post goes through notify, which swallows SecurityException.
 */
package com.lantavo.app.system.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lantavo.app.MainActivity
import com.lantavo.app.R
import com.lantavo.app.widgets.core.withPersianDigits

private const val BRAND_COLOR = 0xFF4B62F2.toInt()

object UpdateNotifications {
    // Public so that code posting the Notification from progress itself can use the same id that
    // showProgress and cancelProgress target.
    const val PROGRESS_ID = 4101
    private const val READY_ID = 4102
    private const val FAILED_ID = 4103
    private const val PROGRESS_CHANNEL = "app-update-progress"
    private const val RESULT_CHANNEL = "app-update-result"
    private const val UPDATE_LINK = "/update"

    /** Idempotent: recreate anytime, even after a user deleted a channel. */
    fun ensureChannels(context: Context) {
        // Channels exist only from API 26; older releases post without one, so there is nothing to
        // create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Low importance keeps the frequent progress updates silent.
        manager.createNotificationChannel(
            NotificationChannel(PROGRESS_CHANNEL, context.getString(R.string.update_channel_progress), NotificationManager.IMPORTANCE_LOW),
        )
        manager.createNotificationChannel(
            NotificationChannel(RESULT_CHANNEL, context.getString(R.string.update_channel_result), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    fun progress(context: Context, versionName: String, percent: Int): Notification {
        ensureChannels(context)
        // Both the version and the percent are shown with Persian digits.
        val text = context.getString(R.string.update_progress_text, readableVersion(versionName), percent.toString().withPersianDigits())
        return NotificationCompat.Builder(context, PROGRESS_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(BRAND_COLOR)
            .setContentTitle(context.getString(R.string.update_progress_title))
            .setContentText(text)
            .setProgress(100, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openUpdatePage(context))
            .build()
    }

    /** Posts or updates the progress notification. */
    fun showProgress(context: Context, versionName: String, percent: Int) {
        notify(context, PROGRESS_ID, progress(context, versionName, percent))
    }

    fun showReady(context: Context, versionName: String) {
        ensureChannels(context)
        cancelProgress(context)
        val open = openUpdatePage(context)
        val notification = NotificationCompat.Builder(context, RESULT_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(BRAND_COLOR)
            .setContentTitle(context.getString(R.string.update_ready_title))
            .setContentText(context.getString(R.string.update_ready_text))
            .setContentIntent(open)
            .addAction(0, context.getString(R.string.update_ready_action), open)
            .setAutoCancel(true)
            .build()
        notify(context, READY_ID, notification)
    }

    fun showFailed(context: Context) {
        ensureChannels(context)
        cancelProgress(context)
        val notification = NotificationCompat.Builder(context, RESULT_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(BRAND_COLOR)
            .setContentTitle(context.getString(R.string.update_failed_title))
            .setContentText(context.getString(R.string.update_failed_text))
            .setContentIntent(openUpdatePage(context))
            .setAutoCancel(true)
            .build()
        notify(context, FAILED_ID, notification)
    }

    /** Clears the result-channel notifications. */
    fun cancelResults(context: Context) {
        NotificationManagerCompat.from(context).run {
            cancel(READY_ID)
            cancel(FAILED_ID)
        }
    }

    fun cancelProgress(context: Context) {
        NotificationManagerCompat.from(context).cancel(PROGRESS_ID)
    }

    // Used when a download is cancelled or an install starts, clearing every notice this object
    // posts.
    fun cancelAll(context: Context) {
        NotificationManagerCompat.from(context).run {
            cancel(PROGRESS_ID)
            cancel(READY_ID)
            cancel(FAILED_ID)
        }
    }

    /** "1.4.0" -> "۱٫۴٫۰": Persian digits plus the fa-IR decimal separator. */
    private fun readableVersion(versionName: String): String {
        return versionName.replace('.', '٫').withPersianDigits()
    }

    // Every notice shares this PendingIntent: the request code is a constant taken from
    // UPDATE_LINK, FLAG_UPDATE_CURRENT refreshes the extra on reuse, and FLAG_IMMUTABLE is
    // required for PendingIntents from API 31.
    private fun openUpdatePage(context: Context): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // one, handing it the "link" extra.
        val launch = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("link", UPDATE_LINK)
        return PendingIntent.getActivity(
            context,
            UPDATE_LINK.hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun notify(context: Context, id: Int, notification: Notification) {
        try {
            // Posting is best effort: when the app may not post notifications the call throws, and
            // callers are never told.
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // Notifications were denied or revoked.
        }
    }
}
