/*
 * Outcome of a write, as chosen from a reply by ApiReply.write.
 */
package com.lantavo.app.network

enum class WriteResult { SAVED, OFFLINE, REJECTED }
