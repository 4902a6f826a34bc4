package com.lantavo.app.system.update

// A `.part` older than this is treated as stale and never resumed.
private const val STALE_PART_MS = 24 * 60 * 60 * 1000L

// HTTP 206 means the server honoured the Range header and is sending only
// the requested tail of the file.
private const val PARTIAL_CONTENT = 206

// https is mandatory; plain http is only accepted for debuggable builds.
fun isAllowedUrl(url: String, debuggable: Boolean): Boolean =
    url.startsWith("https://") || (debuggable && url.startsWith("http://"))

// Resume is only possible when the server honoured the Range request
// (status 206) and the bytes already on disk are still a strict prefix of
// the full file. Everything else restarts from zero.
fun resumeStart(existingBytes: Long, totalBytes: Long, status: Int): Long {
    if (status != PARTIAL_CONTENT) return 0
    if (existingBytes <= 0) return 0
    // A prefix equal to or longer than the total is not a strict prefix: 400 of 1000 resumes at
    // 400, 1000 of 1000 restarts at 0.
    if (existingBytes >= totalBytes) return 0
    return existingBytes
}

/**
 * A part exactly 24 hours old still counts as fresh.
 */
fun isStalePart(lastModified: Long, now: Long): Boolean = now - lastModified > STALE_PART_MS
