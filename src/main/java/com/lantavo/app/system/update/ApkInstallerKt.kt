package com.lantavo.app.system.update

/**
 * Name of the single stream that receives the APK in a session.
 */
internal const val SESSION_STREAM_NAME = "lantavo-update"
