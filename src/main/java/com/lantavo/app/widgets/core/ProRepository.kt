/*
 * Keeps the pro entitlement as a shared StateFlow, cached on disk as the text true or false. load,
 * set and clear all run through locked, which switches to the IO dispatcher and takes the mutex.
 * On its first run only, locked fills state from the file before its block runs, so a cached value
 * never overwrites a later write. refresh asks the server, parses the reply with ProReplies and
 * saves it through set.
 */
package com.lantavo.app.widgets.core

import android.content.Context
import com.lantavo.app.network.LantavoApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Pro entitlement, cached in `filesDir/pro.txt` and refreshed from the server.
 */
class ProRepository private constructor(context: Context) {
    private val context = context.applicationContext
    private val file = File(context.filesDir, FILE)
    private val mutex = Mutex()
    private var loaded = false

    private val state = MutableStateFlow(ProState.UNKNOWN)
    val status: StateFlow<ProState> = state.asStateFlow()

    /** Reads the cached value once; later calls do nothing. */
    suspend fun load() = locked { }

    suspend fun set(isPro: Boolean) = locked {
        state.value = if (isPro) ProState.PRO else ProState.FREE
        file.writeAtomically(isPro.toString())
    }

    /** True when the server answered with a pro flag, which is then stored. */
    suspend fun refresh(): Boolean {
        // A failed request or a reply without isVip returns false and leaves the current state and
        // file as they are.
        val body = LantavoApi(context).get("/extension/@me").okBody ?: return false
        val pro = ProReplies.isPro(body) ?: return false
        set(pro)
        return true
    }

    suspend fun clear() = locked {
        file.delete()
        state.value = ProState.UNKNOWN
    }

    private suspend fun <T> locked(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!loaded) {
                // A missing file or any other text reads as UNKNOWN.
                state.value = when (file.readOrNull()) {
                    "true" -> ProState.PRO
                    "false" -> ProState.FREE
                    else -> ProState.UNKNOWN
                }
                loaded = true
            }
            block()
        }
    }

    companion object {
        private const val FILE = "pro.txt"

        @Volatile private var instance: ProRepository? = null
        /**
         * Double-checked locking on the companion keeps one instance per process.
         */
        fun get(context: Context): ProRepository =
            instance ?: synchronized(this) {
                instance ?: ProRepository(context.applicationContext).also { instance = it }
            }
    }
}
