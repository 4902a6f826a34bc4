package com.lantavo.app.host

import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * The start: `mvn -q test -Dtest=Start -Dscript=examples/tour.txt` runs the app under Robolectric with the API
 * stand-in and plays the host's part ([AppHost]) from the script, one action a line, printing what comes back:
 *
 *     call <Plugin> <method> [{json}]          the page calls a plugin (its listeners are registered at start)
 *     place <Receiver> [wDp hDp] | show <id> | tap <id> <label> | remove <id> | configure <id>   the home screen
 *     shortcuts | tap-shortcut <n>             pinned shortcuts
 *     work                                     runs the work due by the clock
 *     push {"notification":{..},"data":{..}} | token <value>     FCM
 *     notifications | tap-notification <n>     the notification shade
 *     intent {extras} | launch | home | back claimed|unclaimed   MainActivity
 *     activity | type <field> <text> | click <label>            the activity on top
 *     permission grant|deny                    the user answers the runtime-permission dialog
 *     update-apk <versionCode> | installer ok|fail|ask           an update APK served over https; the installer's answer
 *     clock <ISO instant>|+<ISO duration>|midnight (Tehran's next, +1 min) | stub expire|stop|start | sleep <ms> | idle
 *
 * `#` starts a comment (echoed); ${api}, ${web}, ${http} and the ${apk.*} that update-apk prints are replaced. After each line come the
 * events the page's listeners got, finished work and the servers' request log. Surefire's default includes do not
 * match this class, so a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lantavo.app"], shadows = [HostPackageManager::class, HostInstallSession::class])
class Start {
    private val vars = mutableMapOf<String, String>()

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "examples/tour.txt")
        // Robolectric 4.18 prints the receivers of every broadcast to stderr.
        System.setErr(object : PrintStream(System.err, true) {
            override fun format(format: String, vararg args: Any?) = if (format.startsWith("Intent = ")) this else super.format(format, *args)
        })
        AppHost().use { host ->
            host.start()
            vars += mapOf("api" to host.apiUrl, "web" to host.webUrl, "http" to host.httpUrl)
            println("start: API stand-in ${host.apiUrl}, web ${host.webUrl}, clock ${host.local(host.now().toEpochMilli())}")
            report(host)
            for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
                if (line.startsWith("#")) { println(line); continue }
                println("> $line")
                try {
                    step(host, Regex("\\$\\{([\\w.]+)}").replace(line) { vars[it.groupValues[1]] ?: it.value })
                } catch (e: Throwable) {
                    val at = e.stackTrace.firstOrNull { it.className.startsWith("com.lantavo.app") && !it.className.contains(".host.") }
                    listOf("error: $e" + (at?.let { " at ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" } ?: ""))
                }.forEach { println("  $it") }
                report(host)
            }
        }
    }

    /** What else happened: late answers, pinned widgets placed, activities started or finished, events, work, requests. */
    private fun report(host: AppHost) {
        host.settle()
        (host.lateReplies() + host.placePinned() + host.startedActivities() + host.reap()).forEach { println("  $it") }
        generateSequence { host.events.poll() }.forEach { println("  event $it") }
        host.finishedWork().forEach { println("  $it") }
        generateSequence { host.stubLog.poll() }.forEach { println("  api $it") }
    }

    private fun step(host: AppHost, line: String): List<String> {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val args = rest.split(Regex("\\s+"))
        val tail = { n: Int -> rest.split(Regex("\\s+"), n + 1).getOrElse(n) { "" }.removeSurrounding("\"") }
        return when (word) {
            "call" -> listOf(host.call(args[0], args[1], JSObject(tail(2).ifEmpty { "{}" })))
            "place" -> listOf("placed widget " + host.place(args[0], args.getOrNull(1)?.toInt(), args.getOrNull(2)?.toInt()))
            "show" -> host.show(args[0].toInt())
            "tap" -> host.tap(args[0].toInt(), tail(1))
            "remove" -> listOf(host.remove(args[0].toInt()))
            "configure" -> host.configure(args[0].toInt())
            "shortcuts" -> host.shortcuts().ifEmpty { listOf("no shortcuts") }
            "tap-shortcut" -> listOf(host.tapShortcut(args[0].toInt()))
            "work" -> host.runWork()
            "push" -> emptyList<String>().also { host.push(JSONObject(rest)) }
            "token" -> emptyList<String>().also { host.token(rest) }
            "notifications" -> host.notifications().ifEmpty { listOf("no notifications") }
            "tap-notification" -> host.tapNotification(args[0].toInt())
            "intent" -> listOf(host.intent(JSONObject(rest.ifEmpty { "{}" })))
            "launch" -> listOf(host.launch())
            "home" -> listOf(host.home())
            "back" -> listOf(host.back(rest == "claimed"))
            "activity" -> host.activity()
            "type" -> listOf(host.type(args[0], tail(1)))
            "click" -> host.click(tail(0)).ifEmpty { listOf("clicked") }
            "update-apk" -> host.updateApk(args[0].toInt()).map { (k, v) -> "\${apk.$k} = $v".also { vars["apk.$k"] = v } }
            "permission" -> listOf(host.permission(rest == "grant"))
            "installer" -> listOf(host.installer(rest))
            "clock" -> when {
                rest == "midnight" -> host.now().atZone(ZoneId.of("Asia/Tehran")).toLocalDate().plusDays(1).atStartOfDay(ZoneId.of("Asia/Tehran")).toInstant().plusSeconds(60)
                rest.startsWith("+") -> host.now().plus(Duration.parse(rest.substring(1)))
                else -> Instant.parse(rest)
            }.let {
                listOf(if (host.clock(it)) "clock ${host.local(it.toEpochMilli())}" else "the clock cannot go back (now ${host.now()})")
            }
            "stub" -> listOf(when (rest) {
                "expire" -> "expired the access token: ${host.stubPost("/_stub/expire")}"
                "stop" -> "API stand-in stopped".also { host.stopStub() }
                "start" -> "API stand-in at " + host.startStub(host.apiUrl.substringAfterLast(':').toInt())
                else -> "stub expire|stop|start"
            })
            "sleep" -> emptyList<String>().also { Thread.sleep(rest.toLong()) }
            "idle" -> emptyList<String>().also { host.settle() }
            else -> listOf("unknown command $word")
        }
    }
}
