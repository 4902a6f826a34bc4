/*
 * Reads and writes one DownloadStatus as six SharedPreferences keys, with read filling in defaults
 * for any missing key.
 */
package com.lantavo.app.system.update

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the single download status record in plain SharedPreferences.
 */
class UpdateStatusStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * An empty store reads as idle with zero counts, no failure, versionCode 0 and an empty
     * versionName.
     */
    fun read(): DownloadStatus {
        return DownloadStatus(
            state = preferences.getString(KEY_STATE, STATE_IDLE) ?: STATE_IDLE,
            received = preferences.getLong(KEY_RECEIVED, 0L),
            total = preferences.getLong(KEY_TOTAL, 0L),
            failure = preferences.getString(KEY_FAILURE, null),
            versionCode = preferences.getLong(KEY_VERSION_CODE, 0L),
            versionName = preferences.getString(KEY_VERSION_NAME, "").orEmpty(),
        )
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a read right after
     * sees the new record; a null failure removes that key, which read then returns as null.
     */
    fun write(status: DownloadStatus) {
        preferences
            .edit()
            .putString(KEY_STATE, status.state)
            .putLong(KEY_RECEIVED, status.received)
            .putLong(KEY_TOTAL, status.total)
            .putString(KEY_FAILURE, status.failure)
            .putLong(KEY_VERSION_CODE, status.versionCode)
            .putString(KEY_VERSION_NAME, status.versionName)
            .apply()
    }
}

private const val PREFERENCES = "lantavo-update"
private const val KEY_STATE = "state"
private const val KEY_RECEIVED = "received"
private const val KEY_TOTAL = "total"
private const val KEY_FAILURE = "failure"
private const val KEY_VERSION_CODE = "versionCode"
private const val KEY_VERSION_NAME = "versionName"
