package com.lantavo.app

import android.content.Context
import com.lantavo.app.session.Session
import com.lantavo.app.session.SessionStore
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory

/** Runs stubs/api_stub.py for one test and points the app's API URL at it. */
class ApiStub : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/api_stub.py", "--port", "0").start()
    val url = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
    /** The stand-in's request log, one "METHOD path -> status" line each. */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        Thread { process.errorStream.bufferedReader().forEachLine { log += it } }.apply { isDaemon = true }.start()
        online()
    }

    fun online() = System.setProperty("lantavo.api.url", url)

    /** POST /_stub/expire: the held access token stops working. */
    fun expire() = (URL("$url/_stub/expire").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true; outputStream.close(); responseCode.also { disconnect() }
    }

    /** The log once it holds [count] lines (the stand-in writes them as it answers). */
    fun logAfter(count: Int): List<String> {
        val end = System.currentTimeMillis() + 3000
        while (log.size < count && System.currentTimeMillis() < end) Thread.sleep(10)
        return log.toList()
    }

    /** Whether [line] shows up in the log within a few seconds. */
    fun saw(line: String): Boolean {
        val end = System.currentTimeMillis() + 3000
        while (line !in log && System.currentTimeMillis() < end) Thread.sleep(10)
        return line in log
    }

    override fun close() {
        process.destroy(); process.waitFor()
    }

    companion object {
        /** Points the API at a port nothing listens on. */
        fun offline() = System.setProperty("lantavo.api.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })

        fun signIn(context: Context) = SessionStore.save(context, Session("stub-access-token-1", "stub-refresh-token-1"))

        /** Drops the process-wide singletons so each test starts from its own files. */
        fun fresh(context: Context, vararg singletons: Class<*>) {
            SessionStore.clear(context)
            singletons.forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
            // Android's HttpURLConnection takes PATCH; the JDK's needs OkHttp's factory (once per JVM).
            try {
                URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
            } catch (_: Error) {
            }
        }
    }
}
