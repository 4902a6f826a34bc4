package com.lantavo.app.widgets.todos.data

import android.content.Context
import com.lantavo.app.network.LantavoApi
import com.lantavo.app.network.WriteResult
import com.lantavo.app.network.write
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.core.readOrNull
import com.lantavo.app.widgets.core.writeAtomically
import com.lantavo.app.widgets.todos.utils.Todo
import com.lantavo.app.widgets.todos.utils.TodoListReply
import com.lantavo.app.widgets.todos.utils.TodoReplies
import com.lantavo.app.widgets.todos.utils.TodosCache
import com.lantavo.app.widgets.todos.utils.withCompleted
import com.lantavo.app.widgets.todos.utils.withPending
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds today's todos, backed by an on-disk cache.
 *
 * [refresh] swaps in only a successful fetch — a failure marks the data `offline`
 * and keeps the todos, unless nothing has loaded yet, in which case it is marked
 * `failed`. A completion toggle is applied to the cache by [setCompleted] and sent
 * by [sendCompleted]; a response that is not an offline failure drops the matching
 * pending toggle, so a newer toggle made in the meantime is kept.
 */
class TodosRepository private constructor(context: Context) {
    private val context = context.applicationContext
    private val api = LantavoApi(context)
    private val file = File(context.filesDir, FILE)

    private val mutex = Mutex()
    private var loaded = false

    private val state = MutableStateFlow(TodosData())

    /** Latest data. */
    val data: StateFlow<TodosData> = state.asStateFlow()

    /** The latest user override per todo id; kept until a write for it is not offline. */
    private val pendingToggles = mutableMapOf<String, Boolean>()

    /** Populates [data] from the on-disk cache. */
    suspend fun load() = locked {}

    /**
     * Fetches today's todos and swaps them in. Returns whether the fetch
     * succeeded; on failure the cached data is kept and flagged `offline`,
     * or `failed` if there is none.
     */
    suspend fun refresh(): Boolean {
        val fresh = fetchToday()
        locked {
            // The fetch ran outside the lock; with no current session by now, its result is
            // dropped instead of repopulating cleared data.
            if (SessionStore.current(context) == null) return@locked
            val current = state.value
            if (fresh == null) {
                state.value = current.copy(failed = current.todos == null, offline = current.todos != null)
            } else {
                // Reapplies unsynced toggles so the server's older completion state doesn't undo
                // them.
                store(TodosData(todos = withPending(fresh, pendingToggles)))
            }
        }
        return fresh != null
    }

    /** Clears the failed flag. */
    suspend fun retry() {
        locked {
            state.value = state.value.copy(failed = false)
        }
    }

    /** Records a completion toggle and applies it to the cache immediately. */
    suspend fun setCompleted(
        id: String,
        completed: Boolean,
    ) {
        locked {
            pendingToggles[id] = completed
            val current = state.value
            val todos = current.todos ?: return@locked
            store(current.copy(todos = withCompleted(todos, id, completed)))
        }
    }

    /** Syncs a completion toggle to Lantavo and reports the write outcome. */
    suspend fun sendCompleted(
        id: String,
        completed: Boolean,
    ): WriteResult {
        val result =
            api
                .patch("/todos/$id", JSONObject().put("completed", completed))
                .write
        if (result != WriteResult.OFFLINE) {
            // Removes the pending toggle only if it still holds this value, so a newer toggle made
            // during the request stays pending.
            locked { if (pendingToggles[id] == completed) pendingToggles.remove(id) }
        }
        return result
    }

    /** Clears everything stored, including in-memory state. */
    suspend fun clear() =
        locked {
            pendingToggles.clear()
            file.delete()
            state.value = TodosData()
        }

    /** Fetches today's todos, paging until the last page or the cap is reached. */
    private suspend fun fetchToday(): List<Todo>? {
        val todos = mutableListOf<Todo>()
        var page = 1
        while (true) {
            // Any failed page discards the whole fetch rather than returning a partial list.
            val reply =
                api
                    .get("/todos/v2/@me?page=$page&limit=$PAGE_SIZE&dateFilter=today")
                    .okBody
                    ?.let(TodoReplies::list) ?: return null
            todos += reply.todos
            // The empty-page check ends paging even if totalPages overstates; at 50 per page the
            // 100 cap stops after page 2.
            if (page >= reply.totalPages || todos.size >= MAX_TODOS || reply.todos.isEmpty()) break
            page++
        }
        return todos.distinctBy { it.id }
    }

    private fun store(data: TodosData) {
        state.value = data
        data.todos?.let { file.writeAtomically(TodosCache.encode(it)) }
    }

    /** Runs [block] under the lock, loading the cache on first access. */
    private suspend fun <T> locked(block: () -> T): T =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // loaded is read and set only under the mutex, so the cache is decoded once.
                if (!loaded) {
                    state.value = TodosData(file.readOrNull()?.let(TodosCache::decode))
                    loaded = true
                }
                block()
            }
        }

    companion object {
        private const val FILE = "todos.json"
        private const val PAGE_SIZE = 50
        private const val MAX_TODOS = 100

        @Volatile
        private var instance: TodosRepository? = null

        fun get(context: Context): TodosRepository =
            instance ?: synchronized(this) {
                instance ?: TodosRepository(context.applicationContext).also { instance = it }
            }
    }
}
