/*
 * Checks ProRepository's cached Pro flag against a local HttpServer whose reply the test changes
 * between calls. Only a successful reply that names isVip may change the state and the pro.txt
 * cache file. Any other reply keeps both. clear resets to UNKNOWN and deletes the file, and an
 * unparsable cache loads as UNKNOWN. ProReplies.isPro is checked separately for where it looks for
 * isVip.
 */
package com.lantavo.app.widgets.core

import com.lantavo.app.host.AppHost
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProRepositoryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val file = File(ctx.filesDir, "pro.txt")
    /**
     * The status code and body for the next request; the handler reads it on every call.
     */
    private var answer = 200 to "{}"
    /**
     * Port 0 lets the OS choose a free port, which the test reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/extension/@me") { ex ->
            val bytes = answer.second.toByteArray()
            ex.sendResponseHeaders(answer.first, bytes.size.toLong()); ex.responseBody.write(bytes); ex.close()
        }
        start()
    }

    @After fun stop() = server.stop(0)

    @Test fun cachedValueStaysUntilTheServerNamesOne() = runBlocking {
        AppHost.forget(ctx, ProRepository::class.java)
        // The property is set before ProRepository.get, so the new instance uses the local server.
        System.setProperty("lantavo.api.url", "http://127.0.0.1:${server.address.port}")
        // A cached "true" makes load report PRO before any request.
        file.writeText("true")
        val repo = ProRepository.get(ctx)
        repo.load()
        assertEquals(ProState.PRO, repo.status.value)
        answer = 200 to """{"data": {"plan": "x"}}"""
        assertFalse(repo.refresh()) // an answer without isVip keeps the old value
        answer = 500 to """{"isVip": false}"""
        // A 500 reply is ignored even though its body names isVip, and the file keeps "true".
        assertFalse(repo.refresh())
        assertEquals(ProState.PRO, repo.status.value)
        assertEquals("true", file.readText())
        answer = 200 to """{"isVip": false}"""
        assertTrue(repo.refresh())
        assertEquals(ProState.FREE, repo.status.value)
        assertEquals("false", file.readText())
        repo.clear()
        assertEquals(ProState.UNKNOWN, repo.status.value)
        assertFalse(file.exists())
        // A cache value other than true or false loads as UNKNOWN in a fresh instance.
        file.writeText("yes")
        AppHost.forget(ctx, ProRepository::class.java)
        ProRepository.get(ctx).load()
        assertEquals(ProState.UNKNOWN, ProRepository.get(ctx).status.value)
    }

    @Test fun proRepliesReadDataOrRoot() {
        // A string "true" counts as true, while "yes" gives false rather than null.
        assertEquals(true, ProReplies.isPro("""{"data": {"isVip": true}}"""))
        assertEquals(true, ProReplies.isPro("""{"isVip": "true"}"""))
        assertEquals(false, ProReplies.isPro("""{"data": {"isVip": "yes"}}"""))
        // Once a data object exists, a root isVip is ignored, so a data object without isVip gives
        // null, as does a non-object document.
        assertNull(ProReplies.isPro("""{"data": {}, "isVip": true}"""))
        assertNull(ProReplies.isPro("[true]"))
    }
}
