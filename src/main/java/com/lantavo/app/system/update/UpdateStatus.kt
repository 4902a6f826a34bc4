/*
 * Holds the state names shared by the update code and two pure helpers, reconcile and percentOf,
 * which need no Android state.
 */
package com.lantavo.app.system.update

const val STATE_IDLE = "idle"
const val STATE_RUNNING = "running"
const val STATE_READY = "ready"
const val STATE_FAILED = "failed"

/**
 * Bring a persisted status in line with the world: [installedVersionCode] drops
 * statuses for versions already installed, [apkExists] is the basis for trusting
 * "ready", and [workRunning] for "running". A "running" status with no live work
 * becomes a network failure.
 */
fun reconcile(
    status: DownloadStatus,
    installedVersionCode: Long,
    apkExists: Boolean,
    workRunning: Boolean,
): DownloadStatus {
    if (status.state == STATE_IDLE) return status
    // E.g. with 42 installed, a record for 42 is reset, while one for 43 that is running with no
    // live work becomes failed with failure "network".
    if (status.versionCode <= installedVersionCode) return DownloadStatus()
    return when {
        status.state == STATE_READY && !apkExists -> DownloadStatus()
        status.state == STATE_RUNNING && !workRunning ->
            status.copy(state = STATE_FAILED, failure = "network")
        else -> status
    }
}

/** Whole percent, guarding the unknown-total case against division by zero. */
fun percentOf(received: Long, total: Long): Int {
    if (total <= 0L) return 0
    // E.g. 512 of 2048 gives 25; more received than total is capped at 100.
    return ((received * 100L) / total).coerceIn(0L, 100L).toInt()
}
