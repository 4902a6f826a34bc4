/*
 * Runs ApkDownloader and DownloadWorker against an in-process HttpServer that serves a
 * 150,000-byte body at /a.apk. Each test changes the server's behaviour through served,
 * honourRange and status416. Every Range header the server receives goes into ranges, so a resumed
 * request ("bytes=N-") can be told apart from a fresh one (null). Files live in a temp dir that
 * holds lantavo-update.apk.part while downloading and lantavo-update.apk when done. Progress
 * callbacks go into reports. Failures surface as DownloadFailure with a code of network, checksum,
 * url or cancelled.
 */
package com.lantavo.app.system.update

import android.content.pm.ApplicationInfo
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApkDownloaderTest {
    private val body = ByteArray(150_000) { (it * 31 % 251).toByte() }
    /**
     * The SHA-256 of body as lowercase hex, passed as the expected hash.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    private val dir = Files.createTempDirectory("apk").toFile()
    private val part = File(dir, "lantavo-update.apk.part")
    private var served = body
    private var honourRange = true
    private var status416 = false
    private val ranges = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/a.apk") { ex ->
            val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
            when {
                // A 416 answer is checked first, whatever the Range header says.
                status416 -> ex.sendResponseHeaders(416, -1)
                // With honourRange false a ranged request falls through to a full 200 reply.
                from != null && honourRange -> {
                    val tail = served.copyOfRange(from, served.size)
                    ex.responseHeaders.add("Content-Range", "bytes $from-${served.size - 1}/${served.size}")
                    ex.sendResponseHeaders(206, tail.size.toLong()); ex.responseBody.write(tail)
                }
                else -> { ex.sendResponseHeaders(200, served.size.toLong()); ex.responseBody.write(served) }
            }
            ex.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/a.apk"
    /**
     * debuggable = true lets the downloader accept an http address on 127.0.0.1. The same address
     * with debuggable false fails as "url".
     */
    private val downloader = ApkDownloader(dir, debuggable = true)
    private val reports = mutableListOf<Pair<Long, Long>>()

    @After fun stop() { server.stop(0); dir.deleteRecursively() }

    /**
     * By default the download expects the correct hash and size.
     */
    private fun download(sha256: String = sha, size: Long = body.size.toLong()) = downloader.download(url, sha256, size) { r, t -> reports += r to t }

    /**
     * Returns the DownloadFailure code, and fails the test if the block finishes without throwing.
     */
    private fun failure(block: () -> Unit): String = try { block(); fail("no failure"); "" } catch (e: DownloadFailure) { e.code }

    /**
     * Trace: 1,000 of the 150,000 bytes arrive, so the run fails as network and keeps a 1,000-byte
     * part. The next run asks for "bytes=1000-" and gets a 206 with the other 149,000 bytes. It
     * then removes the part, and its last report is (150000, 150000).
     */
    @Test fun shortBodyKeepsThePartAndTheNextRunResumesWithRange() {
        served = body.copyOf(1000)
        assertEquals("network", failure { download() })
        assertEquals(1000L, part.length())
        served = body
        val apk = download()
        assertEquals("bytes=1000-", ranges.last())
        assertArrayEquals(body, apk.readBytes())
        assertFalse(part.exists())
        assertEquals(body.size.toLong() to body.size.toLong(), reports.last())
        // A verified APK is reused without asking the server again.
        assertEquals(apk, download())
        // Still two requests: the third download returned the finished file without contacting the
        // server.
        assertEquals(2, ranges.size)
    }

    /**
     * A 1,000-byte part is offered with a Range header, but the server's full 200 reply makes the
     * downloader start again from zero. A part already as long as the full size is not resumed:
     * that request has no Range header.
     */
    @Test fun rangeIgnoredRestartsFromZeroAndATooLongPartIsNotResumed() {
        dir.mkdirs(); part.writeBytes(ByteArray(1000) { 7 })
        honourRange = false
        assertArrayEquals(body, download().readBytes())
        assertEquals("bytes=1000-", ranges.last())
        File(dir, "lantavo-update.apk").delete()
        part.writeBytes(ByteArray(body.size))
        honourRange = true
        assertArrayEquals(body, download().readBytes())
        assertEquals(null, ranges.last())
    }

    /**
     * A 416 reply fails as network and deletes the part, so the next run starts fresh.
     */
    @Test fun rangeNotSatisfiableDropsThePart() {
        dir.mkdirs(); part.writeBytes(body.copyOf(1000))
        status416 = true
        assertEquals("network", failure { download() })
        assertFalse(part.exists())
    }

    /**
     * One extra byte fails on size, and a wrong hash fails on the digest; both report checksum.
     * Neither leaves a part or an APK behind. A size of 0 is refused as url.
     */
    @Test fun sizeAndHashMismatchesDropThePart() {
        served = body + byteArrayOf(1)
        assertEquals("checksum", failure { download() })
        assertFalse(part.exists())
        served = body
        assertEquals("checksum", failure { download(sha256 = "0".repeat(64)) })
        assertFalse(part.exists() || File(dir, "lantavo-update.apk").exists())
        assertEquals("url", failure { ApkDownloader(dir, debuggable = false).download(url, sha, 10) { _, _ -> } })
        assertEquals("url", failure { download(size = 0) })
    }

    /**
     * A cancel made before a download does not affect it. A cancel from inside the progress
     * callback, or a stopRequested that returns true, ends the copy as cancelled.
     */
    @Test fun cancelOrStopEndsTheCopyAsCancelled() {
        downloader.cancel() // an earlier cancel does not stop a new download
        assertTrue(download().exists())
        File(dir, "lantavo-update.apk").delete()
        assertEquals("cancelled", failure { downloader.download(url, sha, body.size.toLong()) { _, _ -> downloader.cancel() } })
        downloader.stopRequested = { true }
        assertEquals("cancelled", failure { download() })
    }

    @Test fun cleanKeepsTheApkAndAFreshPart() {
        dir.mkdirs()
        val apk = File(dir, "lantavo-update.apk").apply { writeText("a") }
        val other = File(dir, "old.tmp").apply { writeText("o") }
        part.writeText("p"); part.setLastModified(1_000_000)
        // The part was modified at 1,000,000 ms. At 1,000,000 + 86,400,000 its age is exactly one
        // day and it is kept; one millisecond later it is deleted. The APK is kept both times, and
        // other files in the dir are removed.
        downloader.clean(1_000_000 + 24 * 60 * 60 * 1000L)
        assertTrue(apk.exists() && part.exists())
        assertFalse(other.exists())
        downloader.clean(1_000_001 + 24 * 60 * 60 * 1000L)
        assertTrue(apk.exists())
        assertFalse(part.exists())
    }

    @Test fun workerRecordsFailuresAndTellsThePage() {
        val ctx = RuntimeEnvironment.getApplication()
        // FLAG_DEBUGGABLE lets the worker's downloader accept the http address of the local
        // server.
        ctx.applicationInfo.flags = ctx.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE // http to this machine
        val size = body.size.toLong()
        fun work(sha256: String?) = runBlocking {
            TestListenableWorkerBuilder.from(ctx, DownloadWorker::class.java).setInputData(workDataOf("url" to url, "sha256" to sha256,
                "sizeBytes" to size, "versionCode" to 43L, "versionName" to "4.3")).build().doWork()
        }
        val store = UpdateStatusStore(ctx)
        val events = mutableListOf<String>()
        UpdateEvents.failed = { events += "failed:$it" }
        try {
            // Without a sha256 the worker fails before downloading. The status store stays at its
            // default value and no failed event fires.
            assertEquals(Result.failure(), work(null))
            assertEquals(DownloadStatus(), store.read())
            assertEquals(Result.failure(), work("0".repeat(64)))
            // A checksum failure is recorded as STATE_FAILED with 0 bytes done, the expected size,
            // the code and the version. The page hook is called once with the code.
            assertEquals(DownloadStatus(STATE_FAILED, 0, size, "checksum", 43, "4.3"), store.read())
            assertEquals(listOf("failed:checksum"), events)
        } finally {
            // Reset so the hook does not outlive this test.
            UpdateEvents.failed = null
        }
    }
}
