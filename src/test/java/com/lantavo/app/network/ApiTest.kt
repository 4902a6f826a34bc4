/*
 * Runs LantavoApi and SessionStore against HTTP servers. Most tests use an AppHost started with
 * startApi, which logs each request as "METHOD path -> status". One test runs its own HttpServer
 * so the answer to the refresh call can be changed between calls. Each test calls
 * AppHost.forget(ctx) before the server starts. The checks read both the ApiReply (status, isOk,
 * isRejected, isOffline, write, okBody) and what SessionStore holds afterwards. Together they show
 * that a 401 leads to at most one refresh and one retry, and that only a 4xx answer to the refresh
 * drops the session.
 */
package com.lantavo.app.network

import com.lantavo.app.host.AppHost
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import com.lantavo.app.session.Session
import com.lantavo.app.session.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var stub: AppHost

    @Before fun start() { AppHost.forget(ctx); stub = AppHost().startApi() }
    @After fun stop() = stub.close()

    /**
     * Trace: after POST /_stub/expire the GET is answered 401. POST /auth/refresh then returns an
     * access token starting "stub-access-", and the repeated GET succeeds. The refresh token is
     * kept unchanged.
     */
    @Test fun expiredTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        AppHost.saveSession(ctx)
        stub.stubPost("/_stub/expire")
        val reply = LantavoApi(ctx).get("/extension/@me")
        assertTrue(reply.isOk)
        val renewed = SessionStore.current(ctx)!!
        assertTrue(renewed.accessToken.startsWith("stub-access-"))
        assertEquals("stub-refresh-token-1", renewed.refreshToken)
        // The order matters: exactly one refresh sits between the failed GET and the retried GET.
        assertEquals(listOf("POST /_stub/expire -> 200", "GET /extension/@me -> 401", "POST /auth/refresh -> 200", "GET /extension/@me -> 200"), stub.logAfter(4))
    }

    /**
     * A refresh answered 401 clears the session and marks the reply as rejected, with no retry of
     * the GET. A session with no refresh token is dropped on its first 401, without any refresh
     * request.
     */
    @Test fun rejectedRefreshOrNoRefreshTokenDropsTheSession() = runBlocking {
        SessionStore.save(ctx, Session("old", "wrong-refresh"))
        val reply = LantavoApi(ctx).get("/extension/@me")
        assertEquals(401, reply.status)
        assertTrue(reply.isRejected)
        assertNull(SessionStore.current(ctx))
        assertEquals(listOf("GET /extension/@me -> 401", "POST /auth/refresh -> 401"), stub.logAfter(2))
        SessionStore.save(ctx, Session("old", null))
        assertEquals(401, LantavoApi(ctx).get("/extension/@me").status)
        assertNull(SessionStore.current(ctx))
        // Signed out, a 401 is returned as it is: no refresh call.
        assertEquals(401, LantavoApi(ctx).get("/extension/@me").status)
        // Four requests in all: two from the wrong-refresh call, then one GET from each of the two
        // later calls. So neither of those two calls made a refresh request.
        assertEquals(4, stub.logAfter(5).size)
    }

    /**
     * This server answers 401 to every path except /auth/refresh, which returns whatever `refresh`
     * holds at the time. The first call therefore refreshes once and retries once. It still
     * returns the retry's 401 rather than refreshing again.
     */
    @Test fun retryIsMadeOnceAndOnlyA4xxRefreshDropsTheSession() = runBlocking {
        var refresh = 200 to "{\"data\": \"new-token\"}"
        val seen = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                seen += ex.requestMethod + " " + ex.requestURI.path + " " + ex.requestHeaders.getFirst("Authorization")
                val (status, body) = if (ex.requestURI.path == "/auth/refresh") refresh else 401 to "{}"
                ex.sendResponseHeaders(status, body.length.toLong()); ex.responseBody.write(body.toByteArray()); ex.close()
            }
            start()
        }
        try {
            // Points LantavoApi at this server for the rest of the test.
            System.setProperty("lantavo.api.url", "http://127.0.0.1:${server.address.port}")
            SessionStore.save(ctx, Session("old", "r"))
            assertEquals(401, LantavoApi(ctx).get("/x").status)
            // The refresh request carries no Authorization header. The retry uses the token taken
            // from the refresh body's "data" string.
            assertEquals(listOf("GET /x Bearer old", "POST /auth/refresh null", "GET /x Bearer new-token"), seen)
            assertEquals(Session("new-token", "r"), SessionStore.current(ctx))
            // A 503 answer, and a 200 whose "data" is an object rather than a string, each leave
            // the stored session exactly as it was.
            for (answer in listOf(503 to "{}", 200 to "{\"data\": {\"token\": \"t\"}}")) {
                refresh = answer
                assertEquals(401, LantavoApi(ctx).get("/x").status)
                assertEquals(Session("new-token", "r"), SessionStore.current(ctx)) // kept for a later attempt
            }
        } finally {
            server.stop(0)
        }
    }

    /**
     * With nothing listening, the PUT comes back offline with no body. The write result is OFFLINE
     * and the stored token survives.
     */
    @Test fun nothingListeningIsOfflineAndKeepsTheSession() = runBlocking {
        AppHost.saveSession(ctx)
        stub.offline()
        val reply = LantavoApi(ctx).put("/users/@me/moods", org.json.JSONObject().put("mood", "sad"))
        assertTrue(reply.isOffline)
        assertNull(reply.okBody)
        assertEquals(WriteResult.OFFLINE, reply.write)
        assertEquals("stub-access-token-1", SessionStore.current(ctx)?.accessToken)
        // The status mapping of write: 204 gives SAVED, 404 gives REJECTED, 500 gives OFFLINE.
        assertEquals(listOf(WriteResult.SAVED, WriteResult.REJECTED, WriteResult.OFFLINE),
            listOf(204, 404, 500).map { ApiReply(it, "{}").write })
        assertNull(ApiReply(404, "{\"message\":\"x\"}").okBody)
    }

    /**
     * Saving a session with a null refresh token is published unchanged on changes. Clearing the
     * session makes current return null.
     */
    @Test fun sessionStoreReadsBlankAsSignedOutAndDropsAMissingRefreshToken() {
        SessionStore.save(ctx, Session("a", null))
        assertEquals(Session("a", null), SessionStore.changes(ctx).value)
        SessionStore.clear(ctx)
        assertNull(SessionStore.current(ctx))
        // A fresh process reads the stored preferences once.
        val loaded = SessionStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }
        ctx.getSharedPreferences("lantavo-session", 0).edit().putString("accessToken", " ").putString("refreshToken", "r").commit()
        // Resetting the static loaded flag forces the next current call to read "lantavo-session"
        // again. A blank access token reads as signed out even when a refresh token is stored.
        loaded.setBoolean(null, false)
        assertNull(SessionStore.current(ctx))
        ctx.getSharedPreferences("lantavo-session", 0).edit().putString("accessToken", "t").remove("refreshToken").commit()
        loaded.setBoolean(null, false)
        assertEquals(Session("t", null), SessionStore.current(ctx))
    }
}
