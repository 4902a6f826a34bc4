/*
 * Immutable snapshot of download state, byte progress, failure code and target version; defaults
 * describe idle.
 */
package com.lantavo.app.system.update

data class DownloadStatus(
    val state: String = STATE_IDLE,
    val received: Long = 0,
    val total: Long = 0,
    val failure: String? = null,
    val versionCode: Long = 0,
    val versionName: String = "",
)
