package com.lantavo.app.bridge

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64

import java.io.ByteArrayOutputStream

/**
 * Renders the preview image a widget provider declares as a PNG `data:` URL.
 */
object WidgetPreviews {

    private const val DEFAULT_DENSITY = 0

    /** Lossless, so glyphs in the preview aren't smeared before they reach a thumbnail. */
    private const val PNG_QUALITY = 100

    private const val DATA_URL = "data:image/png;base64,"

    /**
     * The provider's preview as a `data:` URL ready to assign to an `<img src>`, or
     * null when it declares none or it has no size.
     */
    fun render(context: Context, info: AppWidgetProviderInfo): String? {
        // A density of 0 leaves the choice to the system.
        val drawable = info.loadPreviewImage(context, DEFAULT_DENSITY)
            ?: return null

        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        // Drawables with no intrinsic size report -1, and createBitmap throws on non-positive
        // sizes.
        if (width <= 0 || height <= 0) return null

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Without bounds the drawable draws into an empty rect and the bitmap stays blank.
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        val png = ByteArrayOutputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, stream)
            stream.toByteArray()
        }
        // The PNG bytes are already copied out, so the bitmap can be freed here.
        bitmap.recycle()

        // NO_WRAP keeps line breaks out of the URL.
        return DATA_URL + Base64.encodeToString(png, Base64.NO_WRAP)
    }
}
