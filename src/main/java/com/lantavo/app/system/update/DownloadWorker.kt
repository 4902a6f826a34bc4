/*
 * Runs the update download as foreground background work. doWork reads the URL, checksum, size and
 * version from input data, marks the store running, promotes itself to a foreground service and
 * runs the downloader on the IO dispatcher. Each progress callback goes through report, which
 * updates the stored status, the notification and any UpdateEvents listener. The result is then
 * stored as ready, as failed, or reset to idle on cancellation.
 */
package com.lantavo.app.system.update

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class DownloadWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {

    private val store = UpdateStatusStore(applicationContext)
    private val versionName = inputData.getString(INPUT_VERSION_NAME).orEmpty()
    private val versionCode = inputData.getLong(INPUT_VERSION_CODE, 0)
    private val total = inputData.getLong(INPUT_SIZE, 0)
    private val downloader = ApkDownloader(updateDirectory(applicationContext), isDebuggable())

    private fun isDebuggable(): Boolean =
        (applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Uses the same progress notification at zero percent that doWork promotes itself with.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo(0)

    override suspend fun doWork(): Result {
        // A missing URL or checksum fails at once, before any status is written or a notification
        // shown.
        val url = inputData.getString(INPUT_URL) ?: return Result.failure()
        val sha256 = inputData.getString(INPUT_SHA256) ?: return Result.failure()
        // The running status is written first, with zero received bytes, so readers see the new
        // download before any bytes arrive; leftover result notifications are then cleared.
        store.write(DownloadStatus(STATE_RUNNING, 0, total, null, versionCode, versionName))
        UpdateNotifications.cancelResults(applicationContext)
        // Gives the downloader a way to read WorkManager's isStopped flag for this worker.
        downloader.stopRequested = { isStopped }
        try {
            setForeground(foregroundInfo(0))
        } catch (e: Exception) {
            // Foreground promotion failed; show a plain progress notification instead.
            UpdateNotifications.showProgress(applicationContext, versionName, 0)
        }
        return try {
            withContext(Dispatchers.IO) { downloader.download(url, sha256, total, ::report) }
            store.write(DownloadStatus(STATE_READY, total, total, null, versionCode, versionName))
            UpdateNotifications.showReady(applicationContext, versionName)
            UpdateEvents.finished?.invoke()
            Result.success()
        } catch (error: DownloadFailure) {
            // The cancelled code resets the store to the idle default and clears every
            // notification, and fires no failure event.
            if (error.code == CANCELLED) {
                store.write(DownloadStatus())
                UpdateNotifications.cancelAll(applicationContext)
                return Result.failure()
            }
            // Other failures keep the version and total but reset received to zero, and store the
            // failure code for readers.
            store.write(DownloadStatus(STATE_FAILED, 0, total, error.code, versionCode, versionName))
            UpdateNotifications.showFailed(applicationContext)
            UpdateEvents.failed?.invoke(error.code)
            Result.failure()
        }
    }

    /**
     * Passed to the downloader as its progress callback; each call rewrites the whole status
     * rather than patching it.
     */
    private fun report(received: Long, total: Long) {
        store.write(DownloadStatus(STATE_RUNNING, received, total, null, versionCode, versionName))
        UpdateNotifications.showProgress(applicationContext, versionName, percentOf(received, total))
        UpdateEvents.progress?.invoke(received, total)
    }

    private fun foregroundInfo(percent: Int): ForegroundInfo {
        val notification = UpdateNotifications.progress(applicationContext, versionName, percent)
        // From Q on the foreground service type is declared as dataSync.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                ForegroundInfo(UpdateNotifications.PROGRESS_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else -> ForegroundInfo(UpdateNotifications.PROGRESS_ID, notification)
        }
    }
}

// Unique work name for the update download.
const val DOWNLOAD_WORK_NAME = "app-update-download"

// Downloaded APKs are kept in the app's cache directory.
fun updateDirectory(context: Context): File = File(context.cacheDir, "updates")

/**
 * Input data keys read by doWork; whoever enqueues the work must use these same names.
 */
const val INPUT_URL = "url"
const val INPUT_SHA256 = "sha256"
const val INPUT_SIZE = "sizeBytes"
const val INPUT_VERSION_NAME = "versionName"
const val INPUT_VERSION_CODE = "versionCode"

/**
 * Failure code that doWork treats as a cancellation rather than an error.
 */
internal const val CANCELLED = "cancelled"
