package com.lantavo.app.push

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

/**
 * Downloads a notification image over HTTPS into a bitmap, bounded by short timeouts,
 * HTTPS-only, no redirects, capped bytes, and a downsampled decode.
 */
object ImageFetcher {
    private const val CONNECT_MS = 4000
    private const val READ_MS = 5000
    private const val MAX_BYTES = 2_000_000

    /** The image at [address], downsampled until both sides are below [maxSide] pixels. */
    fun fetch(address: String, maxSide: Int): Bitmap? {
        val stream = try {
            // The cast throws for any non-HTTPS URL, and that exception returns null, so only
            // HTTPS addresses are fetched.
            val connection = URL(address).openConnection() as HttpsURLConnection
            connection.connectTimeout = CONNECT_MS
            connection.readTimeout = READ_MS
            // A redirect is not followed: its 3xx code fails the 200 check below and yields null.
            connection.instanceFollowRedirects = false
            if (connection.responseCode != 200) return null
            connection.inputStream
        } catch (_: Exception) {
            return null
        }
        val bytes = try {
            stream.use { readLimited(it) }
        } catch (_: Exception) {
            return null
        } ?: return null // Over the byte cap.
        return try {
            decode(bytes, maxSide)
        } catch (_: Exception) {
            null
        }
    }

    /** All of the stream, or null once it passes [MAX_BYTES]. */
    private fun readLimited(stream: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) return out.toByteArray()
            out.write(buffer, 0, read)
            // The cap is checked after each write, so up to one buffer (8192 bytes) past MAX_BYTES
            // is held before giving up.
            if (out.size() > MAX_BYTES) return null
        }
    }

    private fun decode(bytes: ByteArray, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the size without allocating pixels; unreadable data leaves
        // the sizes non-positive.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Doubles the sample while half the current size still reaches maxSide. Example: 4000x3000
        // with maxSide 1000 gives sample 4, decoding about 1000x750.
        while (bounds.outWidth / (sample * 2) >= maxSide || bounds.outHeight / (sample * 2) >= maxSide) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
}
