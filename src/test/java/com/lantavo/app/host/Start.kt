package com.lantavo.app.host

import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.time.Instant

/**
 * The start: `mvn -q test -Dtest=Start -Dscript=examples/tour.txt` runs the app under Robolectric
 * with the API stand-in and plays the host's part from the script, one action a line:
 *
 *     call <Plugin> <method> [{json}]     the page calls a plugin (its listeners are registered)
 *     place <Receiver> [wDp hDp]          the launcher places a widget; prints its id
 *     show <id> | tap <id> <label> | remove <id>
 *     work                                runs the work due by the clock
 *     push {"notification":{..},"data":{..}} | token <value>      FCM
 *     notifications | tap-notification <n>
 *     intent {extras} | launch | home | back [claimed|unclaimed]
 *     activity | type <field> <text> | click <label>               the activity on top
 *     configure <id> | shortcuts | tap-shortcut <n>                the launcher's other parts
 *     clock <ISO instant>|+<ISO duration> | stub expire|stop|start | sleep <ms> | idle
 *
 * `#` starts a comment. Not matched by surefire's default includes, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lantavo.app"], shadows = [HostPackageManager::class, HostInstallSession::class])
class Start {
    private val vars = mutableMapOf<String, String>()

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "examples/tour.txt")
        val err = System.err
        // Robolectric 4.18 prints every broadcast's receivers to stderr ("Intent = ...; Matching wrappers").
        System.setErr(object : java.io.PrintStream(err, true) {
            override fun format(format: String, vararg args: Any?) = if (format.startsWith("Intent = ")) this else super.format(format, *args)
        })
        AppHost().use { host ->
            host.start()
            vars += mapOf("api" to host.apiUrl, "web" to host.webUrl)
            println("start: API stand-in ${host.apiUrl}, web ${host.webUrl}, clock ${host.now()}")
            report(host)
            for (raw in script.readLines()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                val result = try {
                    step(host, Regex("\\$\\{([\\w.]+)}").replace(line) { vars[it.groupValues[1]] ?: it.value })
                } catch (e: Throwable) {
                    val at = e.stackTrace.firstOrNull { it.className.startsWith("com.lantavo.app") && !it.className.contains(".host.") }
                    listOf("error: $e" + (at?.let { " at ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" } ?: ""))
                }
                result.filter { it.isNotEmpty() }.forEach { println("  $it") }
                report(host)
            }
        }
    }

    /** What happened besides the direct answer: events, late replies, finished work, API calls. */
    private fun report(host: AppHost) {
        host.settle()
        host.lateReplies().forEach { println("  $it") }
        host.startedActivities().filter { it.isNotEmpty() }.forEach { println("  $it") }
        while (true) println("  event " + (host.events.poll() ?: break))
        host.finishedWork().forEach { println("  $it") }
        while (true) println("  api " + (host.stubLog.poll() ?: break))
    }

    private fun step(host: AppHost, line: String): List<String> {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val args = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when (word) {
            "call" -> listOf(host.call(args[0], args[1], JSObject(rest.substringAfter(args[1]).trim().ifEmpty { "{}" })))
            "place" -> listOf("placed widget " + host.place(args[0], args.getOrNull(1)?.toInt(), args.getOrNull(2)?.toInt()))
            "show" -> host.show(args[0].toInt())
            "tap" -> host.tap(args[0].toInt(), unquote(rest.substringAfter(args[0]).trim())).ifEmpty { listOf("tapped") }
            "remove" -> listOf(host.remove(args[0].toInt()))
            "configure" -> host.configure(args[0].toInt())
            "shortcuts" -> host.shortcuts().ifEmpty { listOf("no shortcuts") }
            "tap-shortcut" -> listOf(host.tapShortcut(args[0].toInt()))
            "work" -> host.runWork()
            "push" -> { host.push(JSONObject(rest)); emptyList() }
            "token" -> { host.token(rest); emptyList() }
            "notifications" -> host.notifications().ifEmpty { listOf("no notifications") }
            "tap-notification" -> host.tapNotification(args[0].toInt()).ifEmpty { listOf("tapped") }
            "intent" -> listOf(host.intent(JSONObject(rest.ifEmpty { "{}" })))
            "launch" -> listOf(host.launch())
            "home" -> listOf(host.home())
            "back" -> listOf(host.back(args.firstOrNull() == "claimed"))
            "clock" -> (if (rest.startsWith("+")) host.now().plus(Duration.parse(rest.substring(1))) else Instant.parse(rest)).let { at ->
                listOf(if (host.clock(at)) "clock ${host.local(at.toEpochMilli())}" else "the clock cannot go back (now ${host.now()})")
            }
            "activity" -> host.activity()
            "type" -> listOf(host.type(args[0], unquote(rest.substringAfter(args[0]).trim())))
            "click" -> host.click(unquote(rest)).ifEmpty { listOf("clicked") }
            "stub" -> listOf(when (args[0]) {
                "expire" -> "expire: " + host.stubPost("/_stub/expire")
                "stop" -> { host.stopStub(); "API stand-in stopped" }
                "start" -> "API stand-in at " + host.startStub(host.apiUrl.substringAfterLast(':').toInt())
                else -> "stub expire|stop|start"
            })
            "update-apk" -> host.updateApk(args[0].toInt()).onEach { (k, v) -> vars["apk.$k"] = v }.map { (k, v) -> "\${apk.$k} = $v" }
            "installer" -> listOf(host.installer(args[0]))
            "sleep" -> { Thread.sleep(args[0].toLong()); emptyList() }
            "idle" -> { host.settle(); emptyList() }
            else -> listOf("unknown command $word")
        }
    }

    private fun unquote(s: String) = s.removeSurrounding("\"")
}
