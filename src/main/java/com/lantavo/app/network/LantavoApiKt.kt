@file:JvmName("LantavoApiKt")

package com.lantavo.app.network

/**
 * 5xx replies and network failures both map to OFFLINE, since only 4xx counts as rejected.
 */
val ApiReply.write: WriteResult
    get() = when {
        isOk -> WriteResult.SAVED
        isRejected -> WriteResult.REJECTED
        else -> WriteResult.OFFLINE
    }
