package com.lantavo.app.host

import android.app.*
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.*
import android.appwidget.AppWidgetProviderInfo
import android.content.*
import android.content.pm.*
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.os.*
import android.util.Log
import android.util.SizeF
import android.view.*
import android.widget.*
import androidx.lifecycle.Lifecycle
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.*
import com.google.firebase.messaging.RemoteMessage
import com.lantavo.app.MainActivity
import com.lantavo.app.push.PushService
import com.lantavo.app.session.Session
import com.lantavo.app.session.SessionStore
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.File
import java.net.*
import java.security.KeyStore
import java.security.MessageDigest
import java.time.*
import java.util.UUID
import java.util.concurrent.*

import javax.net.ssl.*
import kotlin.concurrent.thread

/**
 * Plays Android's part around the app under Robolectric: the API stand-in and an https file server, the launcher
 * (MainActivity, widgets, shortcuts), the page's plugin calls and listeners, WorkManager, FCM, the notification shade,
 * the package installer, the back key and the clock. [Start] drives it from a script.
 * [clock] needs `@Config(instrumentedPackages = ["com.lantavo.app"])` (the app's System.currentTimeMillis() then
 * follows Robolectric's clock); an update's install needs `@Config(shadows = [HostPackageManager, HostInstallSession])`.
 */
class AppHost(val out: File = File("target/start")) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()!!
    var apiUrl = ""; private set
    var webUrl = ""; private set
    var httpUrl = ""; private set
    var main: ActivityController<MainActivity>? = null; private set
    /** What the page's listeners got ("LantavoPush tap {...}"), and the servers' request log. */
    val events = ConcurrentLinkedQueue<String>()
    val stubLog = ConcurrentLinkedQueue<String>()
    val pageListeners = mapOf("LantavoPush" to listOf("tap", "message", "token"), "LantavoWidgets" to listOf("open", "miniApp"),
        "LantavoUpdate" to listOf("progress", "downloadFinished", "downloadFailed", "installFailed"))
    private var stub: java.lang.Process? = null
    private var web: HttpsServer? = null
    private var http: HttpServer? = null
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val replies = ConcurrentHashMap<String, String>()
    private val pending = mutableListOf<Pair<String, String>>()
    private val executed = ConcurrentLinkedQueue<String>()
    private val sizes = mutableMapOf<Int, SizeF>()
    private var calls = 0
    private var page: MessageHandler? = null
    private var push: PushService? = null

    /** Clock at the real time, URL factory, servers, WorkManager, widget providers, then MainActivity from the launcher. */
    fun start(vararg stubArgs: String): AppHost {
        clock(Instant.now())
        installUrlFactory()
        startStub(0, *stubArgs)
        startWeb()
        signInstalledApp()
        // Android creates the manifest's providers at process start; FirebaseInitProvider sets Firebase up from the strings.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        initWorkManager()
        installProviders()
        launch()
        return this
    }

    override fun close() {
        (activities.reversed() + listOfNotNull(main)).forEach { runCatching { it.pause().stop().destroy() } }
        stopStub()
        web?.stop(0)
        http?.stop(0)
    }

    // ----- the world: clock, network, servers, WorkManager -----

    /** Moves the clock forward (false if not later). Glance ends a session after 45 s idle, by the real clock: a longer jump ends them. */
    fun clock(at: Instant): Boolean {
        val jump = at.toEpochMilli() - System.currentTimeMillis()
        if (!SystemClock.setCurrentTimeMillis(at.toEpochMilli())) return false
        if (jump > 45_000 && WorkManager.isInitialized()) WorkManager.getInstance(app).run {
            getWorkInfos(WorkQuery.fromStates(State.RUNNING)).get().filter { "androidx.glance.session.SessionWorker" in it.tags }.forEach { cancelWorkById(it.id) }
        }
        return true
    }

    fun now(): Instant = Instant.ofEpochMilli(System.currentTimeMillis())

    fun local(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.of("Asia/Tehran")).toLocalDateTime().toString() + " Tehran"

    /** Starts stubs/api_stub.py on [port] (0: a free one) and points the app at it (lantavo.api.url). */
    fun startStub(port: Int = 0, vararg args: String): String {
        val p = ProcessBuilder(listOf("python3", "stubs/api_stub.py", "--port", "$port") + args).start()
        thread(isDaemon = true) { p.errorStream.bufferedReader().forEachLine { stubLog += it } }
        apiUrl = (p.inputStream.bufferedReader().readLine() ?: error("the API stand-in did not start: $stubLog")).substringAfter("listening on ").trim()
        stub = p
        System.setProperty("lantavo.api.url", apiUrl)
        return apiUrl
    }

    fun stopStub() {
        stub?.run { destroy(); waitFor(5, TimeUnit.SECONDS) }
        stub = null
    }

    /** Only the URL factory and the stand-in: for tests of the app's parts without the launcher. */
    fun startApi() = apply { installUrlFactory(); startStub() }

    /** Points the app at a port nothing listens on; [online] points it back at the stand-in. */
    fun offline() { System.setProperty("lantavo.api.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }) }

    fun online() { System.setProperty("lantavo.api.url", apiUrl) }

    /** The servers' log once [done] holds for it, or after 3 s (the stand-in writes as it answers). */
    private fun logWhen(done: (Collection<String>) -> Boolean): List<String> {
        val end = System.nanoTime() + 3_000_000_000
        while (!done(stubLog) && System.nanoTime() < end) Thread.sleep(10)
        return stubLog.toList()
    }

    fun logAfter(count: Int) = logWhen { it.size >= count }

    fun saw(line: String) = line in logWhen { line in it }

    /** POST to a control path of the stand-in, e.g. "/_stub/expire". */
    fun stubPost(path: String) = (URL(apiUrl + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true; outputStream.close(); responseCode.also { disconnect() }
    }

    /** Android backs HttpURLConnection with OkHttp, which sends PATCH (the JDK's does not); it trusts the host's certificate. */
    fun installUrlFactory() {
        java.util.logging.Logger.getLogger(OkHttpClient::class.java.name).level = java.util.logging.Level.OFF
        try { URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient.Builder().sslSocketFactory(tls.socketFactory, trust).build())) } catch (_: Error) { }
    }

    private val pass = "lantavo-host"
    private val keys by lazy {
        val file = File(out, "host.p12")
        if (!file.exists()) exec("keytool", "-genkeypair", "-keystore", file.apply { parentFile.mkdirs() }.path, "-storetype", "PKCS12",
            "-storepass", pass, "-alias", "host", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass.toCharArray()) } }
    }
    private val trust by lazy { TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers[0] as X509TrustManager }
    private val tls by lazy {
        SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass.toCharArray()) }.keyManagers, arrayOf(trust), null) }
    }

    private fun exec(vararg cmd: String) = ProcessBuilder(*cmd).redirectErrorStream(true).start().let { p ->
        val text = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd[0]} failed: $text" }
    }

    /** https://127.0.0.1 ([webUrl]), and plain http ([httpUrl]), serving [serve]d files and the app's drawables by file name; honours "Range: bytes=N-". */
    fun startWeb(): String {
        val handler = HttpHandler { ex ->
            val name = ex.requestURI.path.trimStart('/')
            val body = files[name] ?: File("src/main/res/drawable/$name").takeIf { it.isFile }?.readBytes()
            val from = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range").orEmpty())?.groupValues?.get(1)?.toInt() ?: 0
            val skip = if (body != null && from in 1 until body.size) from else 0
            val code = if (body == null) 404 else if (skip > 0) 206 else 200
            stubLog += (if (ex is HttpsExchange) "web " else "http ") + "${ex.requestMethod} /$name -> $code"
            if (skip > 0) ex.responseHeaders.add("Content-Range", "bytes $skip-${body!!.size - 1}/${body.size}")
            ex.sendResponseHeaders(code, body?.let { (it.size - skip).toLong() } ?: -1)
            body?.let { ex.responseBody.write(it, skip, it.size - skip) }
            ex.close()
        }
        web = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls); createContext("/", handler); start() }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/", handler); start() }
        webUrl = "https://127.0.0.1:${web!!.address.port}"
        httpUrl = "http://127.0.0.1:${http!!.address.port}"
        return webUrl
    }

    fun serve(name: String, bytes: ByteArray): String { files[name] = bytes; return "$webUrl/$name" }

    /** The installed app counts as signed with the host's key, like the APKs [updateApk] builds. */
    private fun signInstalledApp() =
        signed(shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName), arrayOf(Signature(keys.getCertificate("host").encoded)))

    /** An APK of this package at [versionCode] (aapt; jarsigner with the host's key unless not [signed]), served: its url, size and sha256. */
    fun updateApk(versionCode: Int, signed: Boolean = true): Map<String, String> {
        val dir = File(out, "apk").apply { mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"${app.packageName}\" " +
                "android:versionCode=\"$versionCode\" android:versionName=\"$versionCode.0\"><application/></manifest>")
        }
        val config = java.util.Properties().apply { AppHost::class.java.getResourceAsStream("/com/android/tools/test_config.properties")!!.use { load(it) } }
        val apk = File(dir, "lantavo-$versionCode.apk").apply { delete() }
        exec("aapt", "package", "-f", "-M", manifest.path, "-I", File(config.getProperty("android_resource_apk")).resolveSibling("android-34.apk").path, "-F", apk.path)
        if (signed) exec("jarsigner", "-keystore", File(out, "host.p12").path, "-storetype", "PKCS12", "-storepass", pass, apk.path, "host")
        val bytes = apk.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return mapOf("url" to serve(apk.name, bytes), "size" to "${bytes.size}", "sha256" to sha)
    }

    /** The package installer answers the last committed session: "ok", "fail", or "ask" (the user must confirm). */
    fun installer(answer: String): String {
        val installer = app.packageManager.packageInstaller
        val id = installer.mySessions.maxOfOrNull { it.sessionId } ?: return "no install session"
        val session = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(installer), "sessions")[id]!!
        val receiver = ReflectionHelpers.getField<IntentSender?>(Shadow.extract(session), "statusReceiver") ?: return "session $id not committed"
        val status = mapOf("ok" to PackageInstaller.STATUS_SUCCESS, "ask" to PackageInstaller.STATUS_PENDING_USER_ACTION)[answer] ?: PackageInstaller.STATUS_FAILURE
        receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
        idle()
        return "installer answered session $id: $answer"
    }

    fun initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor())
            .setMinimumLoggingLevel(Log.ASSERT).setClock { System.currentTimeMillis() }.build())
        WorkManagerImpl.getInstance(app).processor.addExecutionListener { id, _ -> executed += id.workSpecId }
    }

    // ----- activities -----

    private fun resumed(a: Activity) = (a as MainActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /** The launcher starts MainActivity (cold), or an intent reaches the running one (onNewIntent; back to the front). */
    fun launch(intent: Intent? = null): String {
        main?.takeIf { !it.get().isFinishing }?.let { m ->
            if (intent != null) m.newIntent(intent)
            if (resumed(m.get())) return "MainActivity onNewIntent"
            m.restart().resume()
            return "MainActivity back to the front"
        }
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
        val start = (intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setClassName(app, MainActivity::class.java.name)
        main = Robolectric.buildActivity(MainActivity::class.java, start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup()
        idle()
        listen()
        return "MainActivity started"
    }

    /** The home key: MainActivity goes to the background. */
    fun home() = "MainActivity in the background".also { main?.takeIf { resumed(it.get()) }?.pause()?.stop() }

    /** An intent with string extras to MainActivity, as a notification or widget tap sends. */
    fun intent(extras: JSONObject): String {
        val i = Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        extras.keys().forEach { i.putExtra(it, extras.getString(it)) }
        return "intent ${extras(i)}: " + launch(i)
    }

    /** Carries out the activity starts asked for: the app's own activities are started, others named. */
    fun startedActivities(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }.take(20).map { intent ->
        val cls = (intent.component ?: intent.resolveActivity(app.packageManager))?.takeIf { it.packageName == app.packageName }
            ?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        when {
            cls == null || !Activity::class.java.isAssignableFrom(cls) -> "started outside the app: " + describe(intent)
            cls == MainActivity::class.java -> "started MainActivity ${extras(intent)}: " + launch(intent)
            else -> {
                @Suppress("UNCHECKED_CAST")
                activities += Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
                if (cls.name.startsWith("androidx.")) "" else "started ${cls.simpleName} " + extras(intent)
            }
        }.also { idle() }
    }.filter { it.isNotEmpty() }.toList()

    fun top(): Activity? = (activities.lastOrNull { !it.get().isFinishing } ?: main?.takeIf { !it.get().isFinishing })?.get()

    /** Ends the lifecycles of finished activities, as the system does; names them. */
    fun reap(): List<String> = (activities.toList() + listOfNotNull(main)).filter { it.get().isFinishing }.map {
        runCatching { it.pause().stop().destroy() }
        activities.remove(it)
        if (it == main) main = null
        "${it.get().javaClass.simpleName} finished"
    }

    /** The back key; the page answers the `lantavo:back` script with [claimed]. */
    fun back(claimed: Boolean): String {
        val a = main?.get() ?: return "no MainActivity"
        top()?.takeIf { it != a }?.let { it.onBackPressed(); idle(); return "back on ${it.javaClass.simpleName}" }
        a.onBackPressedDispatcher.onBackPressed()
        idle()
        val web = shadowOf(a.bridge.webView)
        if (web.lastEvaluatedJavascript?.contains("lantavo:back") != true) return "the back script did not run"
        web.lastEvaluatedJavascriptCallback.onReceiveValue("$claimed")
        idle()
        return "page answered $claimed: " + if (a.isFinishing) "the default back ran, MainActivity finishes" else "MainActivity stays"
    }

    private var answered: Any? = null
    private val refused = mutableSetOf<String>()

    /** The user answers the open runtime-permission dialog: [grant], or deny (after a first refusal Android explains before asking again). */
    fun permission(grant: Boolean): String {
        val a = top() ?: return "no activity"
        val ask = shadowOf(a).lastRequestedPermission?.takeIf { it !== answered } ?: return "no permission dialog is open"
        answered = ask
        for (p in ask.requestedPermissions) {
            if (grant) shadowOf(app).grantPermissions(p) else shadowOf(app).denyPermissions(p)
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(p, !grant && refused.add(p))
        }
        ReflectionHelpers.callInstanceMethod<Unit>(a, "dispatchRequestPermissionsResult", from(Int::class.javaPrimitiveType, ask.requestCode),
            from(Intent::class.java, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(ask.requestedPermissions.size) { if (grant) 0 else -1 })))
        idle()
        return (if (grant) "granted " else "denied ") + ask.requestedPermissions.joinToString()
    }

    /** The top activity's class and contents; writes activity-<Class>.png. */
    fun activity(): List<String> {
        val a = top() ?: return listOf("no activity")
        if (a is MainActivity) return listOf("MainActivity, WebView at ${a.bridge.webView.url}, status bar " + hex(a.window.statusBarColor) +
            ", light icons " + androidx.core.view.WindowCompat.getInsetsController(a.window, a.window.decorView).isAppearanceLightStatusBars)
        png(a.window.decorView, "activity-${a.javaClass.simpleName}")
        return listOf(a.javaClass.simpleName) + contents(a.window.decorView)
    }

    /** Types into the top activity's field found by text, hint or id name. */
    fun type(label: String, text: String): String {
        val field = top()?.let { views(it.window.decorView) }?.filterIsInstance<EditText>()
            ?.firstOrNull { labels(it).any { l -> l.contains(label, true) } } ?: return "no field \"$label\""
        field.setText(text)
        idle()
        return "typed \"$text\""
    }

    /** Clicks the top activity's view showing [label]. */
    fun click(label: String): List<String> {
        click(top()?.let { find(it.window.decorView, label) } ?: return listOf("nothing shows \"$label\""))
        return startedActivities()
    }

    // ----- the page: plugin calls and listeners -----

    private fun send(plugin: String, method: String, data: JSObject, id: String) {
        val bridge = main!!.get().bridge
        val handler = page ?: object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, err: PluginResult?) {
                val json = (ok?.toString() ?: "{}").replace(Regex("\"([^\"]{48})[^\"]{32,}\"")) { "\"${it.groupValues[1]}…\"" }
                if (call.callbackId.startsWith("on:")) events += "${call.pluginId} ${call.callbackId.substringAfterLast(':')} $json"
                else replies[call.callbackId] = err?.let { JSONObject(it.toString()) }
                    ?.let { e -> "reject ${e.optString("message")}" + e.optString("code").let { if (it.isEmpty()) "" else " [$it]" } } ?: "resolve $json"
            }
        }.also { page = it }
        bridge.callPluginMethod(plugin, method, PluginCall(handler, plugin, id, method, data))
    }

    /** Registers the page's listeners (retained events arrive now). */
    fun listen() {
        page = null
        for ((plugin, names) in pageListeners) for (name in names) send(plugin, "addListener", JSObject().put("eventName", name), "on:$plugin:$name")
        idle()
    }

    /** The page calls a plugin: "resolve {...}", "reject message [code]" or "pending". */
    fun call(plugin: String, method: String, data: JSObject = JSObject(), timeoutMs: Long = 5000): String {
        val handle = main?.get()?.bridge?.getPlugin(plugin) ?: return "no plugin $plugin"
        if (handle.methods.none { it.name == method }) return "no method $plugin.$method"
        val id = "c${++calls}"
        send(plugin, method, data, id)
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            replies.remove(id)?.let { return it }
            idle()
            if (plugin == "LantavoSounds") soundsLoaded(handle.instance)
            Thread.sleep(10)
        }
        pending += id to "$plugin.$method"
        return "pending"
    }

    /** The audio device: SoundPool reports the sounds it was handed as loaded (Robolectric never does). */
    private fun soundsLoaded(plugin: com.getcapacitor.Plugin) {
        val pool = ReflectionHelpers.getField<android.media.SoundPool?>(plugin, "soundPool") ?: return
        val listener = ReflectionHelpers.getField<android.media.SoundPool.OnLoadCompleteListener?>(Shadow.extract<ShadowSoundPool>(pool), "listener") ?: return
        val loading = ReflectionHelpers.getField<MutableMap<Int, Any>>(plugin, "pendingLoads")
        synchronized(loading) { loading.keys.toList() }.forEach { listener.onLoadComplete(pool, it, 0) }
    }

    /** Answers to calls that were reported pending. */
    fun lateReplies() = pending.filter { replies.containsKey(it.first) }.also { pending.removeAll(it) }
        .map { "${it.second} answered late: ${replies.remove(it.first)}" }

    // ----- the launcher's home screen -----

    private val manager get() = AppWidgetManager.getInstance(app)
    private val widgets get() = shadowOf(manager)
    private fun bound() = ReflectionHelpers.getField<MutableMap<Int, Any>>(widgets, "widgetInfos")
    private fun receivers() = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS or PackageManager.GET_META_DATA).receivers.orEmpty()

    /** The launcher's reading of a receiver's android.appwidget.provider XML. */
    fun providerInfo(receiver: ActivityInfo): AppWidgetProviderInfo? {
        val xml = receiver.loadXmlMetaData(app.packageManager, META_DATA_APPWIDGET_PROVIDER) ?: return null
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(receiver.packageName, receiver.name); providerInfo = receiver }
        while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) Unit
        for (i in 0 until xml.attributeCount) {
            val (name, v, res) = Triple(xml.getAttributeName(i), xml.getAttributeValue(i), xml.getAttributeResourceValue(i, 0))
            val dp = Regex("([0-9.]+)(dip|dp|px)").matchEntire(v)?.groupValues
            when (name) {
                "configure" -> info.configure = ComponentName(receiver.packageName, v)
                "description" -> info.descriptionRes = res
                else -> runCatching { AppWidgetProviderInfo::class.java.getField(name).setInt(info, when {
                    res != 0 -> res
                    dp != null -> (dp[1].toFloat() * if (dp[2] == "px") 1f else app.resources.displayMetrics.density).toInt()
                    else -> v.removePrefix("0x").toInt(if (v.startsWith("0x")) 16 else 10)
                }) }
            }
        }
        return info
    }

    /** Installs the manifest's widget providers with the launcher, which can pin widgets. */
    fun installProviders() {
        val known = manager.installedProviders.map { it.provider }
        receivers().mapNotNull { providerInfo(it) }.filter { it.provider !in known }.forEach {
            widgets.addInstalledProvider(it)
            // The platform reads a null profile as the caller's.
            widgets.addInstalledProvidersForProfile(null, it)
            widgets.addInstalledProvidersForProfile(android.os.Process.myUserHandle(), it)
        }
        widgets.setRequestPinAppWidgetSupported(true)
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
    }

    /** Places a widget of [receiverName] ([w]x[h] dp, default its minimum) as a launcher does; returns its id. */
    fun place(receiverName: String, w: Int? = null, h: Int? = null): Int {
        val cn = receivers().firstOrNull { it.name == receiverName || it.name.substringAfterLast('.') == receiverName }
            ?.let { ComponentName(it.packageName, it.name) } ?: throw IllegalArgumentException("no receiver $receiverName in the manifest")
        val id = ReflectionHelpers.getStaticField<Int>(ShadowAppWidgetManager::class.java, "nextWidgetId")
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager::class.java, "nextWidgetId", id + 1)
        widgets.bindAppWidgetId(id, cn)
        deliver(id, w, h)
        return id
    }

    /** Widgets the user accepted to pin (requestPinAppWidget): the launcher places them. */
    fun placePinned() = (bound().keys - sizes.keys).map { id ->
        deliver(id, null, null)
        "the launcher placed pinned widget $id (${manager.getAppWidgetInfo(id).provider.className.substringAfterLast('.')})"
    }

    /** Options with the widget's size, then APPWIDGET_ENABLED (the provider's first) and APPWIDGET_UPDATE. */
    private fun deliver(id: Int, w: Int?, h: Int?) {
        val info = manager.getAppWidgetInfo(id)
        val d = app.resources.displayMetrics.density
        val size = SizeF(w?.toFloat() ?: (info.minWidth / d), h?.toFloat() ?: (info.minHeight / d)).also { sizes[id] = it }
        manager.updateAppWidgetOptions(id, Bundle().apply {
            for (k in listOf(OPTION_APPWIDGET_MIN_WIDTH, OPTION_APPWIDGET_MAX_WIDTH)) putInt(k, size.width.toInt())
            for (k in listOf(OPTION_APPWIDGET_MIN_HEIGHT, OPTION_APPWIDGET_MAX_HEIGHT)) putInt(k, size.height.toInt())
            putParcelableArrayList(OPTION_APPWIDGET_SIZES, arrayListOf(size))
        })
        if (manager.getAppWidgetIds(info.provider).size == 1) broadcast(info.provider, ACTION_APPWIDGET_ENABLED)
        broadcast(info.provider, ACTION_APPWIDGET_UPDATE, id)
    }

    /** Removes a widget as the launcher does: APPWIDGET_DELETED, and APPWIDGET_DISABLED after the provider's last. */
    fun remove(id: Int): String {
        val info = manager.getAppWidgetInfo(id) ?: return "no widget $id"
        bound().remove(id)
        sizes.remove(id)
        broadcast(info.provider, ACTION_APPWIDGET_DELETED, id)
        if (manager.getAppWidgetIds(info.provider).isNotEmpty()) return "removed $id"
        broadcast(info.provider, ACTION_APPWIDGET_DISABLED)
        return "removed $id, the last ${info.provider.className.substringAfterLast('.')}: disabled"
    }

    /** The launcher's "reconfigure": the provider's configure activity for the widget. */
    fun configure(id: Int): List<String> {
        val cn = manager.getAppWidgetInfo(id)?.configure ?: return listOf("widget $id has no configure activity")
        app.startActivity(Intent(ACTION_APPWIDGET_CONFIGURE).setComponent(cn).putExtra(EXTRA_APPWIDGET_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return startedActivities()
    }

    /** Sends [action] to the provider's receiver alone (Robolectric hands an explicit intent to every matching filter too). */
    private fun broadcast(provider: ComponentName, action: String, vararg ids: Int) {
        val intent = Intent(action).setComponent(provider).apply { if (ids.isNotEmpty()) putExtra(EXTRA_APPWIDGET_IDS, ids) }
        val w = shadowOf(app).registeredReceivers.first { it.broadcastReceiver.javaClass.name == provider.className }
        val result = ReflectionHelpers.callStaticMethod<BroadcastReceiver.PendingResult>(ShadowBroadcastPendingResult::class.java, "create",
            from(Int::class.javaPrimitiveType, 0), from(String::class.java, null), from(Bundle::class.java, null), from(Boolean::class.javaPrimitiveType, false))
        ReflectionHelpers.callInstanceMethod<Unit>(w.broadcastReceiver, "setPendingResult", from(BroadcastReceiver.PendingResult::class.java, result))
        w.broadcastReceiver.onReceive(w.context, intent)
        idle()
    }

    /** The widget's current view, laid out at its size (null until the app has drawn it). */
    fun widgetView(id: Int): View? {
        val v = widgets.getViewFor(id) ?: return null
        val d = app.resources.displayMetrics.density
        val size = sizes[id] ?: SizeF(200f, 200f)
        v.measure(View.MeasureSpec.makeMeasureSpec((size.width * d).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((size.height * d).toInt(), View.MeasureSpec.EXACTLY))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        return v
    }

    /** What a widget shows once the app has drawn it; writes widget-<id>.png. */
    fun show(id: Int): List<String> {
        settle()
        val v = widgetView(id) ?: return listOf("widget $id shows nothing")
        png(v, "widget-$id")
        return contents(v)
    }

    /** Taps the widget's view showing [label] (text, description, image or id name): its PendingIntent runs. */
    fun tap(id: Int, label: String): List<String> {
        click(widgetView(id)?.let { find(it, label) } ?: return listOf("widget $id shows no \"$label\""))
        return startedActivities().ifEmpty { listOf("tapped") }
    }

    private val shortcutList get() = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts

    /** Pinned shortcuts: "#n id 'label' {extras}". */
    fun shortcuts() = shortcutList.mapIndexed { i, s -> "#${i + 1} ${s.id} '${s.shortLabel}' ${extras(s.intent!!)}" + if (s.icon != null) " with an icon" else "" }

    /** The user taps pinned shortcut #n. */
    fun tapShortcut(n: Int) = shortcutList.getOrNull(n - 1)?.intent?.let { "shortcut ${extras(it)}: " + launch(Intent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } ?: "no shortcut #$n"

    // ----- views -----

    private fun click(hit: View) {
        var v = hit
        while (!v.hasOnClickListeners() && v.parent is View && v.parent !is AdapterView<*>) v = v.parent as View
        val list = v.parent as? AdapterView<*>
        if (list != null && !v.hasOnClickListeners()) list.getPositionForView(v).let { list.performItemClick(v, it, list.getItemIdAtPosition(it)) }
        else v.performClick()
        idle()
    }

    private fun views(v: View): Sequence<View> = sequence {
        if (v.visibility == View.VISIBLE) {
            yield(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
        }
    }

    private fun name(res: Int) = if (res > 0) runCatching { app.resources.getResourceEntryName(res) }.getOrNull() else null

    private fun image(v: ImageView) = name(ReflectionHelpers.getField(v, "mResource"))

    private fun labels(v: View) = listOfNotNull((v as? TextView)?.text, (v as? TextView)?.hint, v.contentDescription,
        (v as? ImageView)?.let { image(it) }, name(v.id)).map { it.toString() }.filter { it.isNotBlank() }

    private fun find(root: View, label: String) = views(root).toList().let { all ->
        all.firstOrNull { v -> labels(v).any { it == label } } ?: all.firstOrNull { v -> labels(v).any { it.contains(label, true) } }
    }

    /** Visible texts "..", images [name] or [bitmap WxH], other descriptions (..); runs of images share a line. */
    fun contents(root: View): List<String> = views(root).mapNotNull { v ->
        val desc = v.contentDescription?.toString()?.takeIf { it.isNotBlank() }
        val bitmap = ((v as? ImageView)?.drawable as? BitmapDrawable)?.bitmap
        when {
            v is EditText -> "field ${name(v.id)}=\"${v.text}\"" + (v.hint?.let { " (hint \"$it\")" } ?: "")
            v is TextView -> v.text?.toString()?.takeIf { it.isNotBlank() }?.let { "\"$it\"" }
            v !is ImageView -> desc?.let { "($it)" }
            image(v) == "glance_ripple" -> null
            image(v) != null -> "[${image(v)}]" + (desc?.let { " \"$it\"" } ?: "")
            desc != null -> "\"$desc\""
            else -> bitmap?.let { "[bitmap ${it.width}x${it.height}]" }
        }?.replace("\n", " / ")
    }.fold(mutableListOf<String>()) { lines, s ->
        lines.apply { if (s.startsWith("[") && lastOrNull()?.startsWith("[") == true) add(removeAt(size - 1) + " " + s) else add(s) }
    }

    /** Draws a view into out/<name>.png (plain unless Robolectric's native graphics are on). */
    fun png(v: View, name: String) = runCatching {
        val bitmap = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        File(out.apply { mkdirs() }, "$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }.getOrNull()

    // ----- WorkManager -----

    private fun appWork(w: WorkInfo?) = w?.takeIf { it.tags.none { t -> t.startsWith("androidx.") } }

    private fun infos(vararg states: State) = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(*states)).get().mapNotNull { appWork(it) }

    private fun workName(w: WorkInfo) = w.tags.map { it.substringAfterLast('.') }.sorted().joinToString(",")

    /** Runs the app's work that is due by the clock, meeting its constraints and delays, until none is left. */
    fun runWork(): List<String> {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val kicked = mutableSetOf<UUID>()
        do {
            settle()
            val due = infos(State.ENQUEUED).filter { it.id !in kicked && it.nextScheduleTimeMillis <= System.currentTimeMillis() }
            for (w in due) {
                kicked += w.id
                driver.setAllConstraintsMet(w.id)
                if (w.periodicityInfo != null) driver.setPeriodDelayMet(w.id) else if (w.initialDelayMillis > 0) driver.setInitialDelayMet(w.id)
            }
        } while (due.isNotEmpty())
        return finishedWork() + infos(State.ENQUEUED, State.BLOCKED).map {
            "waiting: ${workName(it)} " + if (it.state == State.BLOCKED) "(blocked)" else "until ${local(it.nextScheduleTimeMillis)}"
        }
    }

    /** Runs of the app's work that ended since the last call: "work TodosSyncWorker → SUCCEEDED". */
    fun finishedWork() = generateSequence { executed.poll() }.toList().mapNotNull { appWork(WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(it)).get()) }.map {
        "work ${workName(it)} → " + when {
            it.state != State.ENQUEUED -> it.state.name
            it.periodicityInfo != null && it.runAttemptCount == 0 -> "ran (periodic), next ${local(it.nextScheduleTimeMillis)}"
            else -> "RETRY #${it.runAttemptCount}, next ${local(it.nextScheduleTimeMillis)}"
        } + it.outputData.keyValueMap.let { o -> if (o.isEmpty()) "" else " $o" }
    }

    // ----- FCM and the notification shade -----

    private fun pushService() = push ?: Robolectric.buildService(PushService::class.java).create().get().also { push = it }

    /** FCM delivers `{"notification":{"title":..,"body":..},"data":{..}}` to PushService. */
    fun push(message: JSONObject) {
        val b = RemoteMessage.Builder("lantavo@fcm.googleapis.com").setMessageId("m${System.nanoTime()}")
        message.optJSONObject("data")?.let { d -> d.keys().forEach { b.addData(it, d.get(it).toString()) } }
        message.optJSONObject("notification")?.let { n -> b.addData("gcm.n.e", "1"); n.keys().forEach { b.addData("gcm.n.$it", n.getString(it)) } }
        pushService().onMessageReceived(b.build())
        idle()
    }

    /** FCM hands PushService a new token. */
    fun token(value: String) { pushService().onNewToken(value); idle() }

    private val shade get() = app.getSystemService(NotificationManager::class.java)

    /** Posted notifications: "#n channel | title | text | sub-text | actions | its custom view | large icon". */
    fun notifications() = shade.activeNotifications.mapIndexed { i, s ->
        val n = s.notification
        val custom = (n.bigContentView ?: n.contentView)?.let { runCatching { contents(it.apply(app, FrameLayout(app))).joinToString(" ") }.getOrNull() }
        val icon = n.getLargeIcon()?.takeIf { it.type == Icon.TYPE_BITMAP }?.let { ReflectionHelpers.callInstanceMethod<Bitmap>(it, "getBitmap") }
        listOfNotNull("#${i + 1} ${n.channelId}", n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT),
            n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT), n.actions?.joinToString(prefix = "actions: ") { it.title }, custom,
            icon?.let { "large icon ${it.width}x${it.height}" }, "colour " + hex(n.color), if (n.contentIntent == null) "no tap intent" else null).joinToString(" | ")
    }

    /** Taps notification #n: its content intent runs (auto-cancel removes it). */
    fun tapNotification(n: Int): List<String> {
        val s = shade.activeNotifications.getOrNull(n - 1) ?: return listOf("no notification #$n")
        (s.notification.contentIntent ?: return listOf("#$n has no tap intent")).send()
        if (s.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) shade.cancel(s.tag, s.id)
        idle()
        return startedActivities()
    }

    // ----- waiting -----

    /** Runs the main looper's due tasks (and 10 ms of its clock). */
    fun idle() {
        if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    }

    /** Idles until the app's running work, widget drawing, notifications and answers have gone quiet. */
    fun settle(maxMs: Long = 20000) {
        val end = System.nanoTime() + maxMs * 1_000_000
        var last: Any? = null
        var quiet = 0
        while (quiet < 8 && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(15)
            val state = listOf(infos(State.RUNNING).size, bound().keys.map { widgets.getViewFor(it)?.let(System::identityHashCode) },
                shade.activeNotifications.size, events.size, executed.size, replies.size, stubLog.size)
            quiet = if (state == last && state[0] == 0) quiet + 1 else 0
            last = state
        }
    }

    private fun hex(c: Int) = "#%06X".format(c and 0xFFFFFF)

    fun describe(i: Intent) = listOfNotNull(i.action, i.dataString, i.component?.className, i.extras?.let { extras(i) }).joinToString(" ")

    fun extras(i: Intent) = i.extras?.let { b -> b.keySet().sorted().joinToString(", ", "{", "}") { "$it=${b.get(it).let { v -> (v as? Array<*>)?.toList() ?: v }}" } } ?: "{}"

    companion object {
        /** Signed in with the stand-in's tokens, as the page's save leaves it. */
        fun saveSession(ctx: Context) = SessionStore.save(ctx, Session("stub-access-token-1", "stub-refresh-token-1"))

        /** A new process: signed out, and each of [singletons] made again from its files. */
        fun forget(ctx: Context, vararg singletons: Class<*>) {
            SessionStore.clear(ctx)
            singletons.forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        }

        fun signed(info: PackageInfo, signers: Array<Signature>) = info.apply {
            @Suppress("DEPRECATION") signatures = signers
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers) }
        }

        /** Reads an archive's v1 signers with java.util.jar (Robolectric's parser cannot: no native StrictJarFile). */
        fun signers(path: String) = java.util.jar.JarFile(path, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
                .flatMap { e -> jar.getInputStream(e).use { it.readBytes() }; e.certificates?.toList().orEmpty() }.distinct()
        }.map { Signature(it.encoded) }.toTypedArray()
    }
}

/** Android's package parser reads an archive's signers; here the host does ([AppHost.signers]). */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
        @Suppress("DEPRECATION") val signing = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        val info = super.getPackageArchiveInfo(path, flags and signing.inv()) ?: return null
        return if (flags and signing == 0) info else AppHost.signed(info, AppHost.signers(path))
    }
}

/** Robolectric's session reports success, without a status, at commit; Android's waits for the installer ([AppHost.installer]). */
@Implements(PackageInstaller.Session::class)
class HostInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    public override fun commit(statusReceiver: IntentSender) = ReflectionHelpers.setField(this, "statusReceiver", statusReceiver)
}
