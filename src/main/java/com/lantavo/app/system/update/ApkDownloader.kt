/*
 * Downloads an update APK into a private directory and accepts it only after its size and SHA-256
 * match the expected values. An existing .part file is resumed with an HTTP Range request.
 * download reuses an APK that already verifies. Otherwise copy streams into the part file, and
 * finish checks it and renames it to the final name. Every failure is thrown as DownloadFailure
 * with a code for url, network, storage, checksum or cancel. Cancellation is checked between
 * chunks, so a stop takes effect at the next read.
 */
package com.lantavo.app.system.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class ApkDownloader(private val directory: File, private val debuggable: Boolean) {

  /**
   * Volatile so that a cancel made on another thread is seen by the copy loop.
   */
  @Volatile
  private var cancelled = false

  var stopRequested: () -> Boolean = { false }

  fun cancel() {
    cancelled = true
  }

  fun apkFile(): File = File(directory, APK_NAME)

  // Deletes everything except the finished APK and a partial download that is not stale yet.
  fun clean(now: Long) {
    // A null result from listFiles, for example when the directory is missing, deletes nothing.
    directory.listFiles()?.forEach { file ->
      val keep = file.name == APK_NAME ||
        (file.name == PART_NAME && !isStalePart(file.lastModified(), now))
      if (!keep) {
        file.delete()
      }
    }
  }

  fun download(url: String, expectedSha256: String, expectedSize: Long, onProgress: (Long, Long) -> Unit): File {
    if (!isAllowedUrl(url, debuggable)) throw DownloadFailure("url")
    if (expectedSize <= 0L) throw DownloadFailure("url")
    // Reset so that a cancel from an earlier download does not stop this one.
    cancelled = false
    directory.mkdirs()
    val part = File(directory, PART_NAME)
    val apk = apkFile()

    if (isVerified(apk, expectedSha256, expectedSize)) {
      onProgress(expectedSize, expectedSize)
      return apk
    }

    apk.delete()
    // A part file at or past the expected size cannot be resumed. For example, with an expected
    // size of 1000 and a part of 1000, the part is deleted and the download restarts from 0.
    if (part.exists() && part.length() >= expectedSize) {
      part.delete()
    }

    val already = if (part.exists()) part.length() else 0L
    val connection = open(url, already)
    try {
      val offset = resumeStart(already, expectedSize, connection.responseCode)
      // 416 means the requested range cannot be served. The part is dropped so that the next
      // attempt starts from zero.
      if (connection.responseCode == 416) {
        part.delete()
        throw DownloadFailure("network")
      }
      if (connection.responseCode !in 200..299) throw DownloadFailure("network")
      // When resumeStart gives zero, the old part is removed so that copy writes a new file
      // instead of appending.
      if (offset == 0L) part.delete()
      copy(connection, part, offset, expectedSize, onProgress)
    } finally {
      connection.disconnect()
    }

    return finish(part, apk, expectedSha256, expectedSize)
  }

  private fun isVerified(file: File, expectedSha256: String, expectedSize: Long): Boolean {
    if (!file.exists()) return false
    if (file.length() != expectedSize) return false
    return sha256Hex(file) == expectedSha256.lowercase()
  }

  private fun open(url: String, existing: Long): HttpURLConnection =
    try {
      (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
        if (existing > 0) {
          setRequestProperty("Range", "bytes=$existing-")
        }
        connect()
      }
    } catch (error: IOException) {
      throw DownloadFailure("network")
    }

  private fun copy(
    connection: HttpURLConnection,
    part: File,
    start: Long,
    total: Long,
    onProgress: (Long, Long) -> Unit
  ) {
    val buffer = ByteArray(BUFFER_SIZE)
    // Counting starts at the resume offset, so progress covers the whole file. For example,
    // resuming at 400 of 1000 first reports 400 plus the first chunk.
    var received = start
    var lastReport = 0L
    var completed = false
    try {
      connection.inputStream.use { input ->
        FileOutputStream(part, start > 0).use { output ->
          while (!cancelled && !stopRequested()) {
            val read = readChunk(input, buffer)
            if (read < 0) {
              completed = true
              break
            }
            writeChunk(output, buffer, read)
            received += read
            val now = System.currentTimeMillis()
            // Reports at most once every 250 ms. Because lastReport starts at 0, the first chunk
            // is reported.
            if (now - lastReport >= PROGRESS_GAP_MS) {
              onProgress(received, total)
              lastReport = now
            }
          }
        }
      }
    } catch (error: IOException) {
      throw DownloadFailure("network")
    }
    // The loop stopped because of cancel or stopRequested, not because the stream ended.
    if (!completed) throw DownloadFailure(CANCELLED)
    // This final report is sent unconditionally, so callers see the exact last count even inside
    // the 250 ms gap.
    onProgress(received, total)
  }

  private fun readChunk(input: InputStream, buffer: ByteArray): Int =
    try {
      input.read(buffer)
    } catch (error: IOException) {
      throw DownloadFailure("network")
    }

  private fun writeChunk(output: FileOutputStream, buffer: ByteArray, length: Int) {
    try {
      output.write(buffer, 0, length)
    } catch (error: IOException) {
      throw DownloadFailure("storage")
    }
  }

  private fun finish(part: File, target: File, expectedSha256: String, expectedSize: Long): File {
    // The stream ended early. The part is kept so that a later download can resume it.
    if (part.length() < expectedSize) throw DownloadFailure("network")
    // A file that is too large cannot be trimmed to fit, so it is discarded.
    if (part.length() > expectedSize) {
      part.delete()
      throw DownloadFailure("checksum")
    }
    if (sha256Hex(part) != expectedSha256.lowercase()) {
      part.delete()
      throw DownloadFailure("checksum")
    }
    if (!part.renameTo(target)) throw DownloadFailure("storage")
    return target
  }
}

internal const val APK_NAME = "lantavo-update.apk"

internal const val PART_NAME = "lantavo-update.apk.part"

internal const val CONNECT_TIMEOUT_MS = 15_000

internal const val READ_TIMEOUT_MS = 30_000

internal const val PROGRESS_GAP_MS = 250L

internal const val BUFFER_SIZE = 64 * 1024
