package com.lantavo.app.widgets.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.Base64
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt

/**
 * Downloads widget images once and serves them from the app cache.
 */
class ImageCache(
    context: Context,
    folder: String,
    private val maxSize: Int,
    private val shape: ImageShape = ImageShape.FIT,
) {
    /**
     * Files live under cacheDir, which the system may clear, so cached() can return fewer entries
     * later.
     */
    private val folder = File(context.cacheDir, folder)

    /** What's on disk already — instant, never touches the network. */
    fun cached(urls: List<String>): Map<String, Bitmap> =
        urls.mapNotNull { url ->
            val bitmap = decode(file(url)) ?: return@mapNotNull null
            // Missing or undecodable files are left out, so the map can be smaller than the list.
            // Duplicate URLs collapse to one key.
            url to bitmap
        }.toMap()

    /** Downloads anything missing from disk, then serves the whole set. Blocking — call off the main thread. */
    fun fetch(urls: List<String>): Map<String, Bitmap> =
        urls.mapNotNull { url ->
            val target = file(url)
            // A file already on disk is never re-downloaded. A failed download writes nothing, so
            // the next fetch tries again.
            if (!target.exists()) download(url, target)
            val bitmap = decode(target) ?: return@mapNotNull null
            url to bitmap
        }.toMap()

    fun clear() {
        folder.deleteRecursively()
    }

    /**
     * The name depends only on the URL, not on shape or maxSize. Files made with other settings
     * are reused until clear().
     */
    private fun file(url: String) = File(folder, "${stableItemId(url)}.png")

    private fun decode(file: File): Bitmap? =
        if (file.exists()) BitmapFactory.decodeFile(file.path) else null

    private fun download(url: String, target: File) {
        val raw = when {
            // data: URIs are decoded in place without touching the network.
            url.startsWith(DATA_URI) -> decodeDataUri(url)
            else -> fetch(url)
        } ?: return
        // The shape is baked in before saving, so decode serves the cached file as it is.
        val bitmap = when (shape) {
            ImageShape.FIT -> scaled(raw)
            ImageShape.CIRCLE -> square(raw) { canvas, size, paint -> canvas.drawCircle(size / 2, size / 2, size / 2, paint) }
            ImageShape.ROUNDED -> square(raw) { canvas, size, paint ->
                canvas.drawRoundRect(RectF(0f, 0f, size, size), size * CORNER, size * CORNER, paint)
            }
        }
        try {
            folder.mkdirs()
            // Writing to a temp file and renaming it keeps decode from reading a half-written PNG
            // under the target name.
            val temp = File(folder, "${target.name}.tmp")
            // PNG keeps the transparent corners of masked shapes.
            temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            temp.renameTo(target)
        } catch (io: IOException) {
            // Caching is best-effort.
        }
    }

    /** Decodes a base64 `data:` image URI (raster or SVG). Null if it does not parse. */
    private fun decodeDataUri(uri: String): Bitmap? {
        // Returns null when there is no ";base64," marker.
        val start = uri.indexOf(BASE64_MARKER).takeIf { it >= 0 } ?: return null
        return try {
            val bytes = Base64.decode(uri.substring(start + BASE64_MARKER.length), Base64.DEFAULT)
            if (uri.startsWith(SVG_DATA_URI)) drawSvg(String(bytes)) else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            // Base64.decode throws IllegalArgumentException on malformed input.
            null
        }
    }

    /** Renders SVG markup to a square bitmap. */
    private fun drawSvg(markup: String): Bitmap? = try {
        // Always rendered at SVG_SIZE pixels, whatever maxSize is. The shape step scales it
        // afterwards.
        val picture = SVG.getFromString(markup).renderToPicture(SVG_SIZE, SVG_SIZE)
        Bitmap.createBitmap(SVG_SIZE, SVG_SIZE, Bitmap.Config.ARGB_8888)
            .also { Canvas(it).drawPicture(picture) }
    } catch (e: SVGParseException) {
        null
    }

    private fun fetch(url: String): Bitmap? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            // On a non-2xx status this returns null, and the finally block still disconnects.
            if (connection.responseCode !in 200..299) null
            else connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        null
    }

    /** Shrinks oversized downloads so the longest side is at most [maxSize]. */
    private fun scaled(bitmap: Bitmap): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxSize) return bitmap
        // Example: 1000×500 with maxSize 200 gives a ratio of 0.2 and a 200×100 result.
        val ratio = maxSize.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).roundToInt(),
            (bitmap.height * ratio).roundToInt(),
            true,
        )
    }

    /**
     * Center-crops to a square and masks it — [clip] draws the shape into the
     * square canvas. The circle/rounded-square crop is applied here once at
     * download time.
     */
    private fun square(bitmap: Bitmap, clip: (Canvas, Float, Paint) -> Unit): Bitmap {
        val side = minOf(bitmap.width, bitmap.height)
        // Example: 300×200 crops a 200 square starting at (50, 0).
        val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        val size = minOf(side, maxSize)
        // Only scales down. Smaller squares keep their native size.
        val square = if (side == size) cropped else Bitmap.createScaledBitmap(cropped, size, size, true)
        val masked = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        // The shape is filled with the bitmap shader, so pixels outside the shape stay
        // transparent.
        clip(Canvas(masked), size.toFloat(), paint)
        return masked
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
        const val DATA_URI = "data:"
        const val BASE64_MARKER = ";base64,"
        const val SVG_DATA_URI = "data:image/svg+xml"
        /** Logical SVG size to rasterise. */
        const val SVG_SIZE = 128
        // Rounded-square corner radius as a fraction of the side length.
        const val CORNER = 0.18f
    }
}
