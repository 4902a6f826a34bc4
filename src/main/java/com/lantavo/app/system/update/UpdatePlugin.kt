/*
 * Exposes the app-update flow to the web page as the LantavoUpdate Capacitor plugin: it reports
 * the installed version, starts a unique WorkManager download, reports and cancels it, and
 * installs the finished APK. Status lives in UpdateStatusStore and passes through settle before
 * any decision or report, so a stale record from an earlier process is corrected first. load must
 * run before the plugin methods, since it creates the store and downloader; it also forwards
 * UpdateEvents and InstallEvents callbacks to the page as listener events until handleOnDestroy
 * unregisters them.
 */
package com.lantavo.app.system.update

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "LantavoUpdate")
class UpdatePlugin : Plugin() {

    private lateinit var store: UpdateStatusStore
    private lateinit var downloader: ApkDownloader

    /** Whether this is a debuggable build. */
    private val debuggable get() = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    override fun load() {
        downloader = ApkDownloader(updateDirectory(context), debuggable)
        store = UpdateStatusStore(context)

        // Leftovers on disk are cleaned and the stored status reconciled before the page's first
        // call.
        downloader.clean(System.currentTimeMillis())
        settle()

        // Forward download and install events to the page.
        UpdateEvents.progress = { received, total ->
            notifyListeners("progress", JSObject().put("received", received).put("total", total))
        }
        UpdateEvents.finished = { notifyListeners("downloadFinished", JSObject()) }
        UpdateEvents.failed = { failure ->
            notifyListeners("downloadFailed", JSObject().put("failure", failure))
        }
        InstallEvents.listener = { status ->
            notifyListeners("installFailed", JSObject().put("status", status))
        }
    }

    override fun handleOnDestroy() {
        UpdateEvents.progress = null
        UpdateEvents.finished = null
        UpdateEvents.failed = null
        InstallEvents.listener = null
    }

    @PluginMethod
    fun info(call: PluginCall) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        call.resolve(
            JSObject()
                .put("versionCode", info.installedVersionCode())
                .put("versionName", info.versionName ?: ""),
        )
    }

    @PluginMethod
    fun download(call: PluginCall) {
        val url = call.getString("url").orEmpty()
        val sha256 = call.getString("sha256").orEmpty()
        // Missing numbers default to 0, which the check below rejects.
        val sizeBytes = call.data.optLong("sizeBytes", 0L)
        val versionCode = call.data.optLong("versionCode", 0L)
        val versionName = call.getString("versionName").orEmpty()

        // Any invalid field is rejected with the code "url", whichever field failed.
        if (!isAllowedUrl(url, debuggable) || sizeBytes <= 0L || versionCode <= 0L) {
            call.reject("url", "url")
            return
        }

        // Settle the stored status before deciding whether to start a download.
        val current = settle()
        // A live download, or an APK already ready for this versionCode, makes the call a no-op; a
        // failed or idle status, or one ready for a different version, starts over. Example: ready
        // for 42 and a request for 43 writes running and enqueues new work.
        if (current.state == STATE_RUNNING || (current.state == STATE_READY && current.versionCode == versionCode)) {
            call.resolve()
            return
        }

        // Written before enqueueing so status reports running at once; settle keeps it running
        // because ENQUEUED work counts as live.
        store.write(DownloadStatus(state = STATE_RUNNING, received = 0L, total = sizeBytes, failure = null, versionCode = versionCode, versionName = versionName))

        val request = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(
                workDataOf(
                    INPUT_URL to url,
                    INPUT_SHA256 to sha256,
                    INPUT_SIZE to sizeBytes,
                    INPUT_VERSION_CODE to versionCode,
                    INPUT_VERSION_NAME to versionName,
                ),
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // KEEP ignores this request if unfinished work with the same name exists, so at most one
        // download runs.
        WorkManager.getInstance(context).enqueueUniqueWork(DOWNLOAD_WORK_NAME, ExistingWorkPolicy.KEEP, request)
        call.resolve()
    }

    @PluginMethod
    fun status(call: PluginCall) {
        val status = settle()
        val result = JSObject()
            .put("state", status.state)
            .put("received", status.received)
            .put("total", status.total)
            .put("versionCode", status.versionCode)
        status.failure?.let { result.put("failure", it) }
        call.resolve(result)
    }

    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        WorkManager.getInstance(context).cancelUniqueWork(DOWNLOAD_WORK_NAME)
        // Cancellation resets the record to a default DownloadStatus and clears every update
        // notice.
        store.write(DownloadStatus())
        UpdateNotifications.cancelAll(context)
        call.resolve()
    }

    @PluginMethod
    fun canInstall(call: PluginCall) {
        call.resolve(JSObject().put("allowed", canRequestInstalls()))
    }

    @PluginMethod
    fun openInstallSettings(call: PluginCall) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        call.resolve()
    }

    @PluginMethod
    fun install(call: PluginCall) {
        val apk = downloader.apkFile()
        if (!apk.exists()) {
            call.reject("missing", "missing")
            return
        }
        // Verify and install off the plugin thread.
        Thread {
            val installer = ApkInstaller(context)
            // A file that fails the check is deleted and the record reset, so later settles do not
            // report it as ready.
            if (!installer.isTrusted(apk)) {
                apk.delete()
                store.write(DownloadStatus())
                call.reject("signature", "signature")
                return@Thread
            }
            try {
                // Notices are cleared before installing so none outlives the update.
                UpdateNotifications.cancelAll(context)
                installer.install(apk)
                call.resolve()
            } catch (e: Exception) {
                // Any failure of install maps to the single code "install"; signature failures use
                // their own code above.
                call.reject("install", "install")
            }
        }.start()
    }

    /**
     * Reconcile the persisted status with PackageManager, the work queue, and
     * the disk, and persist the result.
     */
    private fun settle(): DownloadStatus {
        // Any status for a version at or below the installed one is dropped by reconcile, which is
        // how a finished install clears itself.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val current = store.read()
        val settled = reconcile(
            status = current,
            installedVersionCode = info.installedVersionCode(),
            apkExists = downloader.apkFile().exists(),
            workRunning = isWorkRunning(),
        )
        store.write(settled)
        // An idle status leaves no archive worth keeping.
        if (settled.state == STATE_IDLE) downloader.apkFile().delete()
        return settled
    }

    /** True while the unique download work is still live. */
    private fun isWorkRunning(): Boolean {
        // get() blocks the calling thread until WorkManager answers.
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(DOWNLOAD_WORK_NAME).get()
        return infos.any { it.state in LIVE_STATES }
    }

    private fun canRequestInstalls(): Boolean {
        // Before API 26 there is no per-app install permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return context.packageManager.canRequestPackageInstalls()
    }

    private companion object {
        /**
         * ENQUEUED and BLOCKED count as live too, so queued work is not mistaken for a dead
         * download.
         */
        val LIVE_STATES = setOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED)
    }
}

private fun PackageInfo.installedVersionCode(): Long {
    // longVersionCode exists from API 28; before that the int versionCode is widened.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION")
        versionCode.toLong()
    }
}
