package com.lantavo.app.widgets.todos

import com.lantavo.app.host.AppHost
import com.lantavo.app.network.WriteResult
import com.lantavo.app.widgets.todos.data.TodoListState
import com.lantavo.app.widgets.todos.data.TodosData
import com.lantavo.app.widgets.todos.data.TodosRepository
import com.lantavo.app.widgets.todos.utils.Todo
import com.lantavo.app.widgets.todos.utils.TodoPriority
import com.lantavo.app.widgets.todos.utils.TodoReplies
import com.lantavo.app.widgets.todos.utils.TodosCache
import com.lantavo.app.widgets.todos.utils.arrangedTodos
import com.lantavo.app.widgets.todos.utils.progressOf
import com.lantavo.app.widgets.todos.utils.withPending
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TodoRulesTest {
    @Test fun repliesAcceptBothEnvelopesAndDropUnusableRows() {
        val rows = """[{"id": 7, "text": " Call ", "priority": "high", "category": " home ", "order": 2, "completed": true},
            {"id": 7, "text": "dup"}, {"id": " ", "text": "x"}, {"id": "b", "text": "  "}, "x",
            {"id": "c", "text": "Read", "priority": "HIGH"}, {"id": "d", "text": "Walk", "priority": null, "category": null}]"""
        val todos = listOf(Todo("7", "Call", true, TodoPriority.HIGH, "home", 2), Todo("c", "Read"), Todo("d", "Walk"))
        assertEquals(todos, TodoReplies.list("""{"data": {"todos": $rows, "totalPages": 3}}""")!!.todos)
        // totalPages is read under data or at the root, and a value of 0 or a missing value
        // becomes 1.
        assertEquals(3, TodoReplies.list("""{"data": {"todos": [], "totalPages": 3}}""")!!.totalPages)
        assertEquals(1, TodoReplies.list("""{"todos": [], "totalPages": 0}""")!!.totalPages)
        assertEquals(1, TodoReplies.list("""{"todos": []}""")!!.totalPages)
        for (bad in listOf("""{"data": {}}""", "[]", "nope")) assertNull(bad, TodoReplies.list(bad))
        assertEquals(todos, TodosCache.decode(TodosCache.encode(todos)))
        assertNull(TodosCache.decode("{}"))
    }

    @Test fun listOrderProgressAndPendingToggles() {
        val todos = listOf(Todo("a", "A", true, order = 1), Todo("b", "B", order = 3), Todo("c", "C", order = 2))
        assertEquals(listOf("c", "b", "a"), arrangedTodos(todos).map { it.id })
        // An empty list does not count as all done.
        assertFalse(progressOf(emptyList()).allDone)
        assertFalse(progressOf(todos).allDone)
        val done = withPending(todos, mapOf("b" to true, "c" to true, "z" to false))
        assertEquals(listOf(true, true, true), done.map { it.completed })
        assertTrue(progressOf(done).allDone)
        // A present list wins over the failed flag, even an empty one. Failed with no list gives
        // Failed, and the default gives Loading.
        assertEquals(TodoListState.Loaded(emptyList()), TodosData(emptyList(), failed = true).state())
        assertEquals(TodoListState.Failed, TodosData(failed = true).state())
        assertEquals(TodoListState.Loading, TodosData().state())
    }

    @Test fun repositoryKeepsPendingTogglesAndFlagsFailures() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        AppHost.forget(ctx, TodosRepository::class.java)
        AppHost().startApi().use { stub ->
            AppHost.saveSession(ctx)
            val repo = TodosRepository.get(ctx)
            fun t1() = repo.data.value.todos!!.first { it.id == "t1" }.completed
            // The stub serves t1 through t5, with t1 open.
            assertTrue(repo.refresh())
            assertEquals(listOf("t1", "t2", "t3", "t4", "t5"), repo.data.value.todos!!.map { it.id })
            assertFalse(t1())
            // The toggle shows at once, before any request is sent.
            repo.setCompleted("t1", true)
            assertTrue(t1())
            assertTrue(repo.refresh()) // the server still says false; the toggle stays
            assertTrue(t1())
            stub.offline()
            // Offline, the send reports OFFLINE, and a refresh fails but keeps the list, flagged
            // offline, with the toggle still applied.
            assertEquals(WriteResult.OFFLINE, repo.sendCompleted("t1", true))
            assertFalse(repo.refresh())
            assertTrue(repo.data.value.offline && !repo.data.value.failed && t1())
            stub.online()
            assertEquals(WriteResult.SAVED, repo.sendCompleted("t1", true))
            // An id the server does not know gives REJECTED. The earlier send appears in the
            // stub's log as a PATCH answered with 200.
            assertEquals(WriteResult.REJECTED, repo.sendCompleted("nope", true))
            assertTrue(repo.refresh())
            assertTrue(t1())
            assertTrue(stub.stubLog.any { it.startsWith("PATCH /todos/t1 -> 200") })
            // After clear there is no list to keep, so the offline refresh is flagged failed
            // instead of offline.
            repo.clear()
            stub.offline()
            assertFalse(repo.refresh())
            assertTrue(repo.data.value.failed && !repo.data.value.offline)
            stub.online()
        }
        // The block ends in Unit so the test's inferred return type is Unit, which JUnit needs for
        // a test method.
        Unit
    }

    @Test fun pagingStopsAtTheCapOrAnEmptyPageAndAFailedPageDropsTheFetch() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        AppHost.forget(ctx, TodosRepository::class.java)
        AppHost.saveSession(ctx)
        val pages = mutableListOf<Int>()
        // Each phase swaps in a new reply, which maps a page number to a status and a body; pages
        // records every page requested.
        var reply: (Int) -> Pair<Int, String> = { 200 to "{}" }
        fun page(ids: IntRange, total: Int) = 200 to """{"data": {"todos": [${ids.joinToString { "{\"id\": \"$it\", \"text\": \"t\"}" }}], "totalPages": $total}}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/todos/v2/@me") { ex ->
                val n = Regex("page=(\\d+)").find(ex.requestURI.query)!!.groupValues[1].toInt().also { pages += it }
                val (status, body) = reply(n)
                ex.sendResponseHeaders(status, body.length.toLong()); ex.responseBody.write(body.toByteArray()); ex.close()
            }
            start()
        }
        try {
            System.setProperty("lantavo.api.url", "http://127.0.0.1:${server.address.port}")
            val repo = TodosRepository.get(ctx)
            reply = { page((it - 1) * 50 until it * 50, 5) }
            assertTrue(repo.refresh())
            assertEquals(100 to listOf(1, 2), repo.data.value.todos!!.size to pages.toList())
            pages.clear()
            reply = { if (it == 1) page(1..1, 3) else page(IntRange.EMPTY, 3) }
            assertTrue(repo.refresh())
            assertEquals(1 to listOf(1, 2), repo.data.value.todos!!.size to pages.toList())
            // Page 2 fails with 500, so the whole fetch is dropped. refresh returns false, the
            // list from the previous phase stays instead of 7, and the data is flagged offline.
            reply = { if (it == 1) page(7..7, 2) else 500 to "{}" }
            assertFalse(repo.refresh())
            assertEquals(listOf("1"), repo.data.value.todos!!.map { it.id })
            assertTrue(repo.data.value.offline)
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop(0)
        }
    }
}
