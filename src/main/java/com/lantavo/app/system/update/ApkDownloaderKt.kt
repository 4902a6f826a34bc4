package com.lantavo.app.system.update

internal const val APK_NAME = "lantavo-update.apk"

internal const val PART_NAME = "lantavo-update.apk.part"

internal const val CONNECT_TIMEOUT_MS = 15_000

internal const val READ_TIMEOUT_MS = 30_000

/**
 * Minimum gap between progress reports; a final report always follows.
 */
internal const val PROGRESS_GAP_MS = 250L

internal const val BUFFER_SIZE = 64 * 1024
