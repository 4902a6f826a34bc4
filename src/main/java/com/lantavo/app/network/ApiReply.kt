/*
 * Holds an HTTP status and optional body, and classifies the status as 2xx success, 4xx rejection
 * or no response.
 */
package com.lantavo.app.network

class ApiReply(val status: Int, val body: String?) {
    val isOk: Boolean get() = status in SUCCESS
    val isRejected: Boolean get() = status in REJECTED
    val isOffline: Boolean get() = status == NO_RESPONSE

    val okBody: String? get() = body.takeIf { isOk }

    companion object {
        const val NO_RESPONSE = -1

        val SUCCESS = 200..299
        val REJECTED = 400..499
    }
}
