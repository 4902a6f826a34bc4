@file:JvmName("DownloadWorkerKt")

package com.lantavo.app.system.update

import android.content.Context
import java.io.File

// Unique work name for the update download.
const val DOWNLOAD_WORK_NAME = "app-update-download"

// Downloaded APKs are kept in the app's cache directory.
fun updateDirectory(context: Context): File = File(context.cacheDir, "updates")

/**
 * Input keys: a missing url or sha256 fails the work at once, while size and version fall back to
 * 0 or empty.
 */
const val INPUT_URL = "url"
const val INPUT_SHA256 = "sha256"
const val INPUT_SIZE = "sizeBytes"
const val INPUT_VERSION_NAME = "versionName"
const val INPUT_VERSION_CODE = "versionCode"

private const val CANCELLED = "cancelled"
