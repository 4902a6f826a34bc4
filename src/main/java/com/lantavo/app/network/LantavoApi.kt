/*
 * Sends JSON HTTP requests on the IO dispatcher and attaches the stored session's access token as
 * a bearer header. Every public verb goes through send, which calls request and, on a 401 with a
 * session present, renews the token once and repeats the call. Renewal posts the refresh token,
 * saves the new access token into the session, and clears the session when no refresh token exists
 * or the refresh gets a 4xx.
 */
package com.lantavo.app.network

import android.content.Context
import com.lantavo.app.session.Session
import com.lantavo.app.session.SessionStore
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LantavoApi(context: Context) {
    private val context = context.applicationContext

    suspend fun get(path: String): ApiReply = send("GET", path, body = null)
    suspend fun post(path: String, body: JSONObject?): ApiReply = send("POST", path, body)
    suspend fun put(path: String, body: JSONObject?): ApiReply = send("PUT", path, body)
    suspend fun patch(path: String, body: JSONObject?): ApiReply = send("PATCH", path, body)
    suspend fun delete(path: String): ApiReply = send("DELETE", path, body = null)

    private suspend fun send(method: String, path: String, body: JSONObject?): ApiReply = withContext(Dispatchers.IO) {
        val session = SessionStore.current(context)
        val reply = request(method, path, body, session?.accessToken)

        // Only a 401 with a stored session leads to a refresh; any other status, or no session,
        // returns the first reply unchanged.
        if (reply.status != 401 || session == null) {
            return@withContext reply
        }

        // If renewal yields no token, the original 401 reply is returned. The retry happens at
        // most once, so a second 401 comes back as is.
        val token = renew(session) ?: return@withContext reply
        request(method, path, body, token)
    }

    private fun renew(session: Session): String? {
        val refreshToken = session.refreshToken ?: run {
            SessionStore.clear(context)
            return null
        }
        val body = JSONObject().put("refresh_token", refreshToken)
        // The private overload sends the refresh with no bearer token and goes straight to
        // request, so this call never re-enters send's 401 handling.
        val reply = post("/auth/refresh", body, null)
        val accessToken = reply.okBody?.let(ApiReplies::accessToken)
        // A network failure or 5xx during refresh keeps the session for a later attempt; only a
        // 4xx clears it.
        when {
            accessToken != null -> SessionStore.save(context, session.copy(accessToken = accessToken))
            reply.isRejected -> SessionStore.clear(context)
        }
        return accessToken
    }

    private fun post(path: String, body: JSONObject?, token: String?): ApiReply =
        request("POST", path, body, token)

    private fun request(method: String, path: String, body: JSONObject?, token: String?): ApiReply {
        // A failure while opening the connection or writing the body becomes a NO_RESPONSE reply.
        val connection = try {
            (URL(API_URL + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("client", CLIENT)
                setRequestProperty("Accept", "application/json")
                if (token != null) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    val payload = body.toString().toByteArray(Charsets.UTF_8)
                    outputStream.use { it.write(payload) }
                }
            }
        } catch (_: IOException) {
            // NO_RESPONSE makes isOffline true for this reply.
            return ApiReply(ApiReply.NO_RESPONSE, null)
        }

        try {
            val status = connection.responseCode
            // HttpURLConnection throws when inputStream is read on an error status, so non-2xx
            // bodies come from errorStream, which may be null and then gives a null body.
            val stream = if (status in ApiReply.SUCCESS) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val text = stream?.let { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { reader -> reader.readText() }
            }
            return ApiReply(status, text)
        } catch (_: IOException) {
            return ApiReply(ApiReply.NO_RESPONSE, null)
        } finally {
            // Runs on every path out of the try, including failed reads.
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * A getter, so the system property is read again on each request and a value set at
         * runtime takes effect.
         */
        val API_URL: String get() = System.getProperty("lantavo.api.url") ?: "https://api.app.example"
        const val TIMEOUT_MS = 15000
        const val CLIENT = "YOUR_CLIENT_ID"
    }
}

/**
 * Any status outside 2xx and 4xx, such as 5xx, 3xx or NO_RESPONSE, maps to OFFLINE.
 */
val ApiReply.write: WriteResult
    get() = when {
        isOk -> WriteResult.SAVED
        isRejected -> WriteResult.REJECTED
        else -> WriteResult.OFFLINE
    }
