package com.lantavo.app.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.lantavo.app.MainActivity
import com.lantavo.app.R

/**
 * Renders push notifications with a custom [RemoteViews] layout wrapped in
 * [NotificationCompat.DecoratedCustomViewStyle], tinted with the brand colour (or the
 * `color` sent in the payload).
 *
 * Supports an HTML `richBody`, an optional `image`, an optional `largeIcon` (a square
 * avatar) and an optional small `footer` line. Always falls back to a plain
 * notification if building the rich one fails.
 */
object RichNotification {

    private const val PICTURE_SIDE = 800
    private const val ICON_SIDE = 192

    fun show(context: Context, data: Map<String, String>) {
        val title = data["title"].orEmpty()
        val body = data["body"].orEmpty()
        // Nothing to display when both title and body are missing or empty, so the push is
        // dropped.
        if (title.isEmpty() && body.isEmpty()) return

        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) return
        PushChannel.ensure(context)

        // Any failure while building the rich version (markup, image fetch, layout) falls back to
        // the plain title-and-body notification.
        val notification = try {
            build(context, data)
        } catch (_: Exception) {
            plain(context, data)
        }

        try {
            // The id comes from notificationId or the title, so a later push with the same id
            // replaces this one.
            nm.notify(idOf(data), notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted — nothing will display; drop silently.
        }
    }

    /** Stable replace id so a new push replaces the previous instead of stacking. */
    private fun idOf(data: Map<String, String>): Int =
        (data["notificationId"] ?: data["title"].orEmpty()).hashCode()

    private fun base(context: Context, data: Map<String, String>): NotificationCompat.Builder {
        // A colour in the payload wins; the brand colour is used only when colorOf returns null.
        val brand = RichMarkup.colorOf(data["color"])
            ?: ContextCompat.getColor(context, R.color.widget_brand)
        return NotificationCompat.Builder(context, PushChannel.ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setLargeIcon(appIcon(context))
            .setColor(brand)
            .setContentTitle(data["title"].orEmpty())
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(tapIntent(context, data))
    }

    /** The app's own launcher icon as a large bitmap. */
    private fun appIcon(context: Context): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher) ?: return null
        val bitmap = Bitmap.createBitmap(ICON_SIDE, ICON_SIDE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A drawable's bounds start empty, so without this nothing would be drawn. The launcher
        // icon is scaled into a fixed 192×192 bitmap.
        drawable.setBounds(0, 0, ICON_SIDE, ICON_SIDE)
        drawable.draw(canvas)
        return bitmap
    }

    private fun tapIntent(context: Context, data: Map<String, String>): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        // Forward identifiers the web layer uses to deep-link / record the open.
        for (k in listOf("notificationId", "kind", "link")) {
            // Only keys present in the payload are added; absent ones are left out, not sent as
            // empty strings.
            data[k]?.let { intent.putExtra(k, it) }
        }
        // The request code matches the notification id. Another notification with the same id
        // reuses this PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras.
        return PendingIntent.getActivity(
            context,
            idOf(data),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun plain(context: Context, data: Map<String, String>): Notification =
        base(context, data).setContentText(data["body"].orEmpty()).build()

    /** Custom layout with [DecoratedCustomViewStyle]; the picture is shown only when present. */
    private fun build(context: Context, data: Map<String, String>): Notification {
        // A blank richBody counts as absent. The markup is cleaned before it is parsed.
        val html = data["richBody"]?.takeIf { it.isNotBlank() }?.let { RichMarkup.clean(it) }
        // fromHtml can leave newlines after block elements, so the result is trimmed. Without
        // richBody the plain body is used.
        val body = html
            ?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).trim() }
            ?: data["body"].orEmpty()

        val builder = base(context, data).setContentText(body)

        // Small line below the body.
        data["footer"]?.takeIf { it.isNotBlank() }?.let { builder.setSubText(it) }

        // Replace the app icon with the supplied large icon, when it loads.
        RichMarkup.httpsOf(data["largeIcon"])
            ?.let { ImageFetcher.fetch(it, ICON_SIDE) }
            ?.let { builder.setLargeIcon(it) }

        // A missing or non-https URL, or a failed fetch, gives null, and the expanded view is
        // shown without a picture.
        val picture = RichMarkup.httpsOf(data["image"])?.let { ImageFetcher.fetch(it, PICTURE_SIDE) }
        val title = data["title"].orEmpty()

        return builder
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(views(context, R.layout.notification_rich_small, title, body, null))
            .setCustomBigContentView(views(context, R.layout.notification_rich_big, title, body, picture))
            .build()
    }

    private fun views(
        context: Context,
        layout: Int,
        title: String,
        body: CharSequence,
        picture: Bitmap?,
    ): RemoteViews = RemoteViews(context.packageName, layout).apply {
        setTextViewText(R.id.rich_title, title)
        setTextViewText(R.id.rich_text, body)
        // The picture view is made visible only here. With no picture it keeps the visibility set
        // in the layout.
        picture?.let {
            setImageViewBitmap(R.id.rich_picture, it)
            setViewVisibility(R.id.rich_picture, View.VISIBLE)
        }
    }
}
