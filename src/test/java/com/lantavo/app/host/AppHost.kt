package com.lantavo.app.host

import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import com.google.firebase.messaging.RemoteMessage
import com.lantavo.app.MainActivity
import com.lantavo.app.push.PushService
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Plays Android's part around the app under Robolectric: the API stand-in, the launcher (MainActivity,
 * home-screen widgets), the page's plugin calls and listeners, WorkManager, FCM, the notification
 * shade, the back key and the clock. [Start] drives it from a script; tests may use it directly.
 * The `clock` needs `@Config(instrumentedPackages = ["com.lantavo.app"])` so the app's
 * System.currentTimeMillis() follows Robolectric's clock.
 */
class AppHost(val out: File = File("target/start")) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()!!
    private var stub: Process? = null
    val stubLog = ConcurrentLinkedQueue<String>()
    var apiUrl = ""
        private set
    var main: ActivityController<MainActivity>? = null
        private set
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val replies = java.util.concurrent.ConcurrentHashMap<String, String>()
    /** Events the plugins sent to the page's listeners: "LantavoPush tap {...}". */
    val events = ConcurrentLinkedQueue<String>()
    private val executed = ConcurrentLinkedQueue<String>()
    private var nextCall = 0
    private val widgetSizes = mutableMapOf<Int, SizeF>()
    private var nextWidgetId = 1
    private var push: PushService? = null

    /** The page's listeners, per plugin (as its JavaScript registers them). */
    private val PASS = "lantavo-host"

    val pageListeners = mapOf(
        "LantavoPush" to listOf("tap", "message", "token"),
        "LantavoWidgets" to listOf("open", "miniApp"),
        "LantavoUpdate" to listOf("progress", "downloadFinished", "downloadFailed", "installFailed"),
    )

    // ----- world: clock, network, API stand-in, WorkManager -----

    /** Sets the clock (forward only); the app reads it through System.currentTimeMillis(). */
    fun clock(at: Instant): Boolean = SystemClock.setCurrentTimeMillis(at.toEpochMilli())

    fun now(): Instant = Instant.ofEpochMilli(System.currentTimeMillis())

    /** Starts the API stand-in (stubs/api_stub.py) on a free port (or [port]) and points the app at it. */
    fun startStub(port: Int = 0, vararg args: String): String {
        val p = ProcessBuilder(listOf("python3", "stubs/api_stub.py", "--port", "$port") + args).start()
        thread(isDaemon = true) { p.errorStream.bufferedReader().forEachLine { stubLog += it } }
        val line = p.inputStream.bufferedReader().readLine() ?: error("stub did not start: ${stubLog.joinToString()}")
        stub = p
        apiUrl = line.substringAfter("listening on ").trim()
        System.setProperty("lantavo.api.url", apiUrl)
        return apiUrl
    }

    fun stopStub() {
        stub?.let { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        stub = null
    }

    /** POST to the stand-in's control path, e.g. "/_stub/expire". */
    fun stubPost(path: String): Int = (URL(apiUrl + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true; outputStream.close(); responseCode.also { disconnect() }
    }

    /** Android backs HttpURLConnection with OkHttp (which accepts PATCH); the JDK's does not. Trusts the host's certificate. */
    fun installUrlFactory() {
        val client = OkHttpClient.Builder().sslSocketFactory(tls.socketFactory, trust).build()
        try { URL.setURLStreamHandlerFactory(OkUrlFactory(client)) } catch (_: Error) { }
    }

    // ----- the internet: files over https on 127.0.0.1, with a self-signed certificate the host trusts -----

    private val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    var webUrl = ""
        private set
    private val keys by lazy {
        val file = File(out, "host.p12")
        if (!file.exists()) {
            out.mkdirs()
            exec("keytool", "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS, "-alias", "host",
                "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
        }
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
    }
    private val trust by lazy { TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers[0] as X509TrustManager }
    private val tls by lazy {
        val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }
        SSLContext.getInstance("TLS").apply { init(km.keyManagers, arrayOf(trust), null) }
    }

    private fun exec(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val text = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd[0]} failed: $text" }
    }

    /** Serves [files] and the app's drawables (src/main/res/drawable/<name>) at [webUrl]; honours "Range: bytes=N-". */
    fun startWeb(): String {
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { ex ->
            val name = ex.requestURI.path.trimStart('/')
            val body = files[name] ?: File("src/main/res/drawable/$name").takeIf { it.isFile }?.readBytes()
            val from = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
            val code = if (body == null) 404 else if (from in 1 until body.size) 206 else 200
            stubLog += "web ${ex.requestMethod} /$name -> $code"
            if (code == 206) ex.responseHeaders.add("Content-Range", "bytes $from-${body!!.size - 1}/${body.size}")
            ex.sendResponseHeaders(code, if (body == null) -1 else (body.size - if (code == 206) from else 0).toLong())
            if (body != null) ex.responseBody.write(body, if (code == 206) from else 0, body.size - if (code == 206) from else 0)
            ex.close()
        }
        server.start()
        web = server
        webUrl = "https://127.0.0.1:${server.address.port}"
        return webUrl
    }
    private var web: HttpsServer? = null

    /** Serves [bytes] at webUrl/[name]. */
    fun serve(name: String, bytes: ByteArray): String { files[name] = bytes; return "$webUrl/$name" }

    /** The installed app is signed with the host's key (as an APK built here would be). */
    private fun signInstalledApp() {
        val sig = Signature(keys.getCertificate("host").encoded)
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(sig)
        info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(sig)) }
    }

    /** Builds an APK of this package at [versionCode] (aapt), signs it with the host's key, serves it: url, size, sha256. */
    fun updateApk(versionCode: Int): Map<String, String> {
        val dir = File(out, "apk").apply { mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"${app.packageName}\" " +
            "android:versionCode=\"$versionCode\" android:versionName=\"$versionCode.0\"><application/></manifest>")
        val config = java.util.Properties().apply { AppHost::class.java.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")!!.use { load(it) } }
        val framework = File(File(config.getProperty("android_resource_apk")).parentFile, "android-34.apk")
        val apk = File(dir, "lantavo-$versionCode.apk").apply { delete() }
        exec("aapt", "package", "-f", "-M", manifest.path, "-I", framework.path, "-F", apk.path)
        exec("jarsigner", "-keystore", File(out, "host.p12").path, "-storetype", "PKCS12", "-storepass", PASS, apk.path, "host")
        val bytes = apk.readBytes()
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return mapOf("url" to serve(apk.name, bytes), "size" to "${bytes.size}", "sha256" to sha)
    }

    /** Android's package installer answers the last committed session: "ok", "fail" or "ask" (the user must confirm). */
    fun installer(answer: String): String {
        val installer = app.packageManager.packageInstaller
        val id = installer.mySessions.maxOfOrNull { it.sessionId } ?: return "no install session"
        val session = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(installer), "sessions")[id]!!
        val receiver = ReflectionHelpers.getField<android.content.IntentSender?>(Shadow.extract(session), "statusReceiver") ?: return "session $id not committed"
        val status = mapOf("ok" to PackageInstaller.STATUS_SUCCESS, "ask" to PackageInstaller.STATUS_PENDING_USER_ACTION)[answer] ?: PackageInstaller.STATUS_FAILURE
        receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
        idle()
        return "installer answered session $id: $answer"
    }

    fun initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).setMinimumLoggingLevel(Log.ASSERT)
                .setClock { System.currentTimeMillis() }.build(),
        )
        WorkManagerImpl.getInstance(app).processor.addExecutionListener { id, _ -> executed += id.workSpecId }
    }

    /** Clock at the real time, URL factory, stand-in, WorkManager, then MainActivity as the launcher starts it. */
    fun start(vararg stubArgs: String): AppHost {
        clock(Instant.now())
        installUrlFactory()
        startStub(0, *stubArgs)
        startWeb()
        signInstalledApp()
        initWorkManager()
        installProviders()
        launch()
        return this
    }

    override fun close() {
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        main?.let { runCatching { it.pause().stop().destroy() } }
        stopStub()
        web?.stop(0)
    }

    // ----- activities -----

    /** The launcher's tap on the app icon: brings MainActivity back, or starts it cold. */
    fun launch(intent: Intent? = null): String {
        val m = main
        if (m != null && !m.get().isFinishing) {
            if (intent != null) m.newIntent(intent)
            if (resumed(m.get())) return "MainActivity onNewIntent"
            m.restart().resume()
            return "MainActivity back to the front"
        }
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
        val start = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        start.setClassName(app, MainActivity::class.java.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        main = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        idle()
        listen()
        return "MainActivity started"
    }

    /** The home key: MainActivity goes to the background. */
    fun home(): String {
        main?.let { if (resumed(it.get())) it.pause().stop() }
        return "MainActivity in background"
    }

    private fun resumed(a: MainActivity) = a.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)

    /** Delivers the activity starts the app asked for; returns what was started. */
    fun startedActivities(): List<String> {
        val done = mutableListOf<String>()
        repeat(20) {
            val intent = shadowOf(app).nextStartedActivity ?: return done
            done += open(intent)
            idle()
        }
        return done
    }

    private fun open(intent: Intent): String {
        val cn = intent.component ?: intent.resolveActivity(app.packageManager)
        val cls = cn?.let { runCatching { Class.forName(it.className) }.getOrNull() }
        if (cls == null || !Activity::class.java.isAssignableFrom(cls) || cn.packageName != app.packageName) {
            return "started outside the app: " + describe(intent)
        }
        val quiet = cls.name.startsWith("androidx.")
        if (cls == MainActivity::class.java) {
            val extras = extras(intent)
            return "started MainActivity $extras: " + launch(intent)
        }
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
        return if (quiet) "" else "started ${cls.simpleName} " + extras(intent)
    }

    /** Delivers an intent to MainActivity as a tap on a notification or widget would (new or running). */
    fun intent(extras: JSONObject): String {
        val i = Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        extras.keys().forEach { i.putExtra(it, extras.getString(it)) }
        return "intent ${extras(i)}: " + launch(i)
    }

    /** The activity on top: MainActivity unless a sheet is open. */
    fun top(): Activity? = (activities.lastOrNull { !it.get().isFinishing } ?: main?.takeIf { !it.get().isFinishing })?.get()

    /** Ends finished activities' lifecycles, as the system does. */
    private fun reap() {
        activities.filter { it.get().isFinishing }.forEach { runCatching { it.pause().stop().destroy() }; activities.remove(it) }
        main?.let { if (it.get().isFinishing) { runCatching { it.pause().stop().destroy() }; main = null } }
    }

    /** The back key: the page answers the `lantavo:back` script with [claimed]. */
    fun back(claimed: Boolean): String {
        val a = main?.get() ?: return "no MainActivity"
        if (top() != a) { top()!!.onBackPressed(); idle(); reap(); return "back closed the sheet" }
        a.onBackPressedDispatcher.onBackPressed()
        idle()
        val web = shadowOf(a.bridge.webView)
        val js = web.lastEvaluatedJavascript ?: return "no back script evaluated"
        if (!js.contains("lantavo:back")) return "last script was not the back script: $js"
        web.lastEvaluatedJavascriptCallback.onReceiveValue(if (claimed) "true" else "false")
        idle()
        val finishing = a.isFinishing
        reap()
        return "page answered $claimed: " + if (finishing) "default back ran, MainActivity finished" else "MainActivity stays"
    }

    // ----- the page: plugin calls and listeners -----

    private inner class Page : MessageHandler(main!!.get().bridge, main!!.get().bridge.webView, null) {
        override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, err: PluginResult?) {
            val id = call.callbackId
            if (id.startsWith("on:")) { events += "${call.pluginId} ${id.substringAfterLast(':')} ${brief(ok)}"; return }
            replies[id] = if (err != null) JSONObject(err.toString()).let { "reject ${it.optString("message")}" + (it.optString("code").takeIf { c -> c.isNotEmpty() }?.let { c -> " [$c]" } ?: "") }
            else "resolve ${brief(ok)}"
        }

        /** The JSON with long strings (data: URLs) cut short. */
        private fun brief(r: PluginResult?) = (r?.toString() ?: "{}").replace(Regex("\"([^\"]{48})[^\"]{32,}\"")) { "\"${it.groupValues[1]}…\"" }
    }
    private var page: Page? = null

    private fun send(plugin: String, method: String, data: JSObject, id: String) {
        val bridge = main!!.get().bridge
        if (page == null) page = Page()
        bridge.callPluginMethod(plugin, method, PluginCall(page, plugin, id, method, data))
    }

    /** Registers the page's listeners on every plugin (retained events arrive now). */
    fun listen() {
        page = null
        for ((plugin, names) in pageListeners) for (name in names) send(plugin, "addListener", JSObject().put("eventName", name), "on:$plugin:$name")
        idle()
    }

    /** A call from the page; returns "resolve {...}", "reject msg [code]" or "pending". */
    fun call(plugin: String, method: String, data: JSObject = JSObject(), timeoutMs: Long = 8000): String {
        main ?: return "no MainActivity"
        val handle = main!!.get().bridge.getPlugin(plugin) ?: return "no plugin $plugin"
        if (handle.methods.none { it.name == method }) return "no method $plugin.$method"
        val id = "c${++nextCall}"
        send(plugin, method, data, id)
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            replies.remove(id)?.let { return it }
            idle(); Thread.sleep(10)
        }
        pending += id to "$plugin.$method"
        return "pending"
    }
    private val pending = mutableListOf<Pair<String, String>>()

    /** Answers that came after a call was reported pending. */
    fun lateReplies(): List<String> {
        val done = pending.filter { replies.containsKey(it.first) }
        pending.removeAll(done)
        return done.map { "${it.second} answered late: ${replies.remove(it.first)}" }
    }

    // ----- the launcher's home screen -----

    private fun receiver(simpleName: String): ActivityInfo? =
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS or PackageManager.GET_META_DATA)
            .receivers?.firstOrNull { it.name.substringAfterLast('.') == simpleName || it.name == simpleName }

    /** The launcher's reading of a receiver's android.appwidget.provider XML. */
    fun providerInfo(receiver: ActivityInfo): AppWidgetProviderInfo? {
        val xml = receiver.loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) ?: return null
        val info = AppWidgetProviderInfo()
        info.provider = ComponentName(receiver.packageName, receiver.name)
        info.providerInfo = receiver
        val density = app.resources.displayMetrics.density
        while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) Unit
        for (i in 0 until xml.attributeCount) {
            val v = xml.getAttributeValue(i)
            val res = xml.getAttributeResourceValue(i, 0)
            val px = { Regex("^(-?[0-9.]+)").find(v)!!.value.toFloat().let { if (v.endsWith("px")) it else it * density }.toInt() }
            val int = { if (v.startsWith("0x")) v.substring(2).toLong(16).toInt() else v.toInt() }
            when (xml.getAttributeName(i)) {
                "minWidth" -> info.minWidth = px()
                "minHeight" -> info.minHeight = px()
                "minResizeWidth" -> info.minResizeWidth = px()
                "minResizeHeight" -> info.minResizeHeight = px()
                "maxResizeWidth" -> info.maxResizeWidth = px()
                "maxResizeHeight" -> info.maxResizeHeight = px()
                "targetCellWidth" -> info.targetCellWidth = int()
                "targetCellHeight" -> info.targetCellHeight = int()
                "updatePeriodMillis" -> info.updatePeriodMillis = int()
                "initialLayout" -> info.initialLayout = res
                "previewImage" -> info.previewImage = res
                "previewLayout" -> info.previewLayout = res
                "description" -> info.descriptionRes = res
                "resizeMode" -> info.resizeMode = int()
                "widgetCategory" -> info.widgetCategory = int()
                "widgetFeatures" -> info.widgetFeatures = int()
                "configure" -> info.configure = ComponentName(receiver.packageName, v)
            }
        }
        return info
    }

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /** Installs every widget provider of the manifest with the launcher (for the page's catalogue). */
    fun installProviders() {
        val known = AppWidgetManager.getInstance(app).installedProviders.map { it.provider }
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS or PackageManager.GET_META_DATA)
            .receivers?.forEach { r ->
                providerInfo(r)?.takeIf { it.provider !in known }?.let {
                    widgets.addInstalledProvider(it)
                    // The platform reads a null profile as the calling user's.
                    widgets.addInstalledProvidersForProfile(null, it)
                    widgets.addInstalledProvidersForProfile(android.os.Process.myUserHandle(), it)
                }
            }
        widgets.setRequestPinAppWidgetSupported(true)
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
    }

    /** Places a widget of [receiverName] ([w]x[h] dp, default its minimum) as a launcher does; returns its id. */
    fun place(receiverName: String, w: Int? = null, h: Int? = null): Int {
        installProviders()
        val r = receiver(receiverName) ?: throw IllegalArgumentException("no receiver $receiverName in the manifest")
        val info = providerInfo(r) ?: throw IllegalArgumentException("$receiverName has no android.appwidget.provider")
        val manager = AppWidgetManager.getInstance(app)
        val first = manager.getAppWidgetIds(info.provider).isEmpty()
        val id = nextWidgetId++
        val density = app.resources.displayMetrics.density
        val size = SizeF((w ?: (info.minWidth / density).toInt()).toFloat(), (h ?: (info.minHeight / density).toInt()).toFloat())
        widgetSizes[id] = size
        widgets.addBoundWidget(id, info)
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, size.width.toInt())
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, size.width.toInt())
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, size.height.toInt())
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, size.height.toInt())
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(size))
        })
        if (first) broadcast(info.provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        broadcast(info.provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
        return id
    }

    /** The launcher's "reconfigure" of a widget: starts its provider's configure activity. */
    fun configure(id: Int): List<String> {
        val info = AppWidgetManager.getInstance(app).getAppWidgetInfo(id) ?: return listOf("no widget $id")
        val cn = info.configure ?: return listOf("widget $id has no configure activity")
        app.startActivity(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return startedActivities().filter { it.isNotEmpty() }
    }

    /** Shortcuts pinned to the home screen: "#n id 'label' {extras}". */
    fun shortcuts(): List<String> = app.getSystemService(android.content.pm.ShortcutManager::class.java).pinnedShortcuts
        .mapIndexed { i, s -> "#${i + 1} ${s.id} '${s.shortLabel}' " + (s.intent?.let { extras(it) } ?: "") + if (s.icon != null) " with icon" else "" }

    /** The user taps pinned shortcut #n: its intent starts the app. */
    fun tapShortcut(n: Int): String {
        val s = app.getSystemService(android.content.pm.ShortcutManager::class.java).pinnedShortcuts.getOrNull(n - 1) ?: return "no shortcut #$n"
        return "shortcut ${extras(s.intent!!)}: " + launch(Intent(s.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Removes a widget as the launcher does: DELETED, and DISABLED for the provider's last one. */
    fun remove(id: Int): String {
        val info = AppWidgetManager.getInstance(app).getAppWidgetInfo(id) ?: return "no widget $id"
        ReflectionHelpers.getField<MutableMap<Int, Any>>(widgets, "widgetInfos").remove(id)
        widgetSizes.remove(id)
        broadcast(info.provider, AppWidgetManager.ACTION_APPWIDGET_DELETED, id)
        val last = AppWidgetManager.getInstance(app).getAppWidgetIds(info.provider).isEmpty()
        if (last) broadcast(info.provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        return "removed $id" + if (last) " (last of ${info.provider.shortClassName.substringAfterLast('.')}: disabled)" else ""
    }

    /** Sends [action] to the provider's receiver alone (Robolectric would also hand it to every matching filter). */
    private fun broadcast(provider: ComponentName, action: String, vararg ids: Int) {
        val i = Intent(action).setComponent(provider)
        if (ids.isNotEmpty()) i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        val w = shadowOf(app).registeredReceivers.first { it.broadcastReceiver.javaClass.name == provider.className }
        val result = ReflectionHelpers.callStaticMethod<BroadcastReceiver.PendingResult>(
            Class.forName("org.robolectric.shadows.ShadowBroadcastPendingResult"), "create",
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(String::class.java, null),
            ClassParameter.from(Bundle::class.java, null), ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        ReflectionHelpers.callInstanceMethod<Unit>(w.broadcastReceiver, "setPendingResult", ClassParameter.from(BroadcastReceiver.PendingResult::class.java, result))
        w.broadcastReceiver.onReceive(w.context, i)
        idle()
    }

    /** The widget's current view, laid out at its size (null until the app has drawn it). */
    fun widgetView(id: Int): View? {
        val v = widgets.getViewFor(id) ?: return null
        val size = widgetSizes[id] ?: SizeF(200f, 200f)
        val d = app.resources.displayMetrics.density
        v.measure(View.MeasureSpec.makeMeasureSpec((size.width * d).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((size.height * d).toInt(), View.MeasureSpec.EXACTLY))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        return v
    }

    /** What a widget shows now: texts, "descriptions" and [images]; writes widget-<id>.png. */
    fun show(id: Int): List<String> {
        settle()
        val v = widgetView(id) ?: return listOf("widget $id shows nothing yet")
        png(v, "widget-$id")
        return contents(v)
    }

    /** Taps the widget's view showing [label] (text, description or image name). */
    fun tap(id: Int, label: String): List<String> {
        val v = widgetView(id) ?: return listOf("widget $id shows nothing yet")
        val hit = find(v, label) ?: return listOf("nothing shows \"$label\"")
        click(hit)
        idle()
        return startedActivities().filter { it.isNotEmpty() }
    }

    private fun click(hit: View): Boolean {
        var c: View? = hit
        while (c != null) {
            if (c.hasOnClickListeners()) return c.performClick()
            val parent = c.parent as? View
            if (parent is AdapterView<*>) return parent.performItemClick(c, parent.getPositionForView(c), parent.getItemIdAtPosition(parent.getPositionForView(c)))
            c = parent
        }
        return hit.performClick()
    }

    private fun views(v: View): Sequence<View> = sequence {
        if (v.visibility != View.VISIBLE) return@sequence
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun imageName(v: ImageView): String? {
        val res = ReflectionHelpers.getField<Int>(v, "mResource")
        return if (res != 0) runCatching { app.resources.getResourceEntryName(res) }.getOrNull() else null
    }

    private fun labels(v: View): List<String> = listOfNotNull(
        (v as? TextView)?.text?.toString(), (v as? TextView)?.hint?.toString(), v.contentDescription?.toString(),
        (v as? ImageView)?.let { imageName(it) },
        if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null,
    ).filter { it.isNotBlank() }

    private fun find(root: View, label: String): View? {
        val all = views(root).toList()
        return all.firstOrNull { v -> labels(v).any { it == label } } ?: all.firstOrNull { v -> labels(v).any { it.contains(label, true) } }
    }

    /** Visible texts ("..."), descriptions and images [name] of a view tree, in drawing order. */
    fun contents(root: View): List<String> = views(root).mapNotNull { v ->
        val desc = v.contentDescription?.toString()?.takeIf { it.isNotBlank() }
        when {
            v is EditText -> "field ${entry(v)}=\"${v.text}\"" + (v.hint?.let { " (hint \"$it\")" } ?: "")
            v is TextView -> v.text?.toString()?.takeIf { it.isNotBlank() }?.let { "\"$it\"" }
            v is ImageView && imageName(v) == "glance_ripple" -> null
            v is ImageView -> imageName(v)?.let { "[$it]" + (desc?.let { d -> " \"$d\"" } ?: "") } ?: desc?.let { "\"$it\"" }
            desc != null -> "($desc)"
            else -> null
        }
    }.map { it.replace("\n", " / ") }.toList()

    private fun entry(v: View) = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""

    /** Draws a view into target/start/<name>.png. */
    fun png(v: View, name: String): File? = runCatching {
        val bitmap = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        out.mkdirs()
        File(out, "$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }.getOrNull()

    /** The activity on top: its class, visible texts and fields; writes activity-<n>.png. */
    fun activity(): List<String> {
        val a = top() ?: return listOf("no activity")
        if (a is MainActivity) return listOf("MainActivity (WebView ${a.bridge.webView.url})")
        val root = a.window.decorView
        png(root, "activity-${a.javaClass.simpleName}")
        return listOf(a.javaClass.simpleName) + contents(root)
    }

    /** Types [text] into the top activity's field found by text, hint or id name. */
    fun type(label: String, text: String): String {
        val a = top() ?: return "no activity"
        val field = views(a.window.decorView).filterIsInstance<EditText>().firstOrNull { labels(it).any { l -> l.contains(label, true) } }
            ?: return "no field \"$label\""
        field.setText(text)
        idle()
        return "typed \"$text\""
    }

    /** Clicks the top activity's view showing [label]. */
    fun click(label: String): List<String> {
        val a = top() ?: return listOf("no activity")
        val v = find(a.window.decorView, label) ?: return listOf("nothing shows \"$label\"")
        click(v)
        idle()
        return startedActivities().filter { it.isNotEmpty() } + (if (a.isFinishing) listOf("${a.javaClass.simpleName} finished") else emptyList()).also { reap() }
    }

    // ----- WorkManager -----

    private fun infos(vararg states: WorkInfo.State): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(*states)).get()

    private fun appWork(w: WorkInfo) = w.tags.none { it.startsWith("androidx.") }

    private fun workName(w: WorkInfo) = w.tags.map { it.substringAfterLast('.') }.sorted().joinToString(",")

    /** Runs the work that is due by the clock, meeting its constraints and delays, until none is left. */
    fun runWork(): List<String> {
        val kicked = mutableSetOf<UUID>()
        repeat(30) {
            settle()
            val now = System.currentTimeMillis()
            val due = infos(WorkInfo.State.ENQUEUED).filter { appWork(it) && it.id !in kicked && it.nextScheduleTimeMillis <= now }
            if (due.isEmpty()) return@repeat
            val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
            for (w in due) {
                kicked += w.id
                driver.setAllConstraintsMet(w.id)
                if (w.periodicityInfo != null) driver.setPeriodDelayMet(w.id) else if (w.initialDelayMillis > 0) driver.setInitialDelayMet(w.id)
            }
        }
        settle()
        return finishedWork() + infos(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED).filter { appWork(it) }
            .map { "waiting: ${workName(it)} " + (if (it.state == WorkInfo.State.BLOCKED) "(blocked)" else "until ${local(it.nextScheduleTimeMillis)}") }
    }

    /** Works that finished a run since the last call: "work Class → SUCCEEDED {output}". */
    fun finishedWork(): List<String> {
        val done = mutableListOf<String>()
        while (true) {
            val id = executed.poll() ?: break
            val w = WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(id)).get() ?: continue
            if (!appWork(w)) continue
            val output = w.outputData.keyValueMap.takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""
            val result = when {
                w.state != WorkInfo.State.ENQUEUED -> w.state.name
                w.periodicityInfo != null && w.runAttemptCount == 0 -> "ran (periodic), next ${local(w.nextScheduleTimeMillis)}"
                else -> "RETRY #${w.runAttemptCount}, next ${local(w.nextScheduleTimeMillis)}"
            }
            done += "work ${workName(w)} → $result$output"
        }
        return done
    }

    fun local(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZoneId.of("Asia/Tehran")).toLocalDateTime().toString() + " Tehran"

    // ----- FCM -----

    private fun pushService(): PushService = push ?: Robolectric.buildService(PushService::class.java).create().get().also { push = it }

    /** FCM delivers `{"notification":{"title","body"}, "data":{...}}` to PushService. */
    fun push(message: JSONObject) {
        val b = RemoteMessage.Builder("lantavo@fcm.googleapis.com").setMessageId("m" + System.nanoTime())
        message.optJSONObject("data")?.let { d -> d.keys().forEach { b.addData(it, d.get(it).toString()) } }
        message.optJSONObject("notification")?.let { n ->
            b.addData("gcm.n.e", "1")
            n.keys().forEach { b.addData("gcm.n.$it", n.getString(it)) }
        }
        pushService().onMessageReceived(b.build())
        idle()
    }

    fun token(value: String) { pushService().onNewToken(value); idle() }

    // ----- the notification shade -----

    private val shade get() = app.getSystemService(NotificationManager::class.java)

    /** Posted notifications: "#n channel | title | text | sub | [actions] | custom view texts". */
    fun notifications(): List<String> = shade.activeNotifications.mapIndexed { i, s ->
        val n = s.notification
        val x = n.extras
        val custom = (n.bigContentView ?: n.contentView)?.let { rv ->
            runCatching { contents(rv.apply(app, FrameLayout(app))).joinToString(" ") }.getOrElse { "custom view: $it" }
        }
        listOfNotNull("#${i + 1} ${n.channelId}", x.getCharSequence("android.title"), x.getCharSequence("android.text"),
            x.getCharSequence("android.subText"), n.actions?.joinToString(prefix = "actions ") { it.title }, custom,
            x.get("android.largeIcon")?.let { "large icon" }, x.get("android.picture")?.let { "picture" },
            if (n.contentIntent == null) "no tap intent" else null).joinToString(" | ")
    }

    /** Taps notification #n: its content intent runs. */
    fun tapNotification(n: Int): List<String> {
        val s = shade.activeNotifications.getOrNull(n - 1) ?: return listOf("no notification #$n")
        val pi = s.notification.contentIntent ?: return listOf("#$n has no tap intent")
        pi.send()
        if (s.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) shade.cancel(s.tag, s.id)
        idle()
        return startedActivities().filter { it.isNotEmpty() }
    }

    // ----- waiting -----

    /** Runs the main looper's due tasks (and 10 ms of its clock). */
    fun idle() {
        if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    }

    /** Idles until running work, widget drawing and the app's background calls have gone quiet. */
    fun settle(maxMs: Long = 20000) {
        val end = System.nanoTime() + maxMs * 1_000_000
        var last: Any? = null
        var quiet = 0
        while (System.nanoTime() < end && quiet < 8) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(15)
            val ids = AppWidgetManager.getInstance(app).installedProviders.flatMap { AppWidgetManager.getInstance(app).getAppWidgetIds(it.provider).toList() }
            val now = listOf(infos(WorkInfo.State.RUNNING).count { appWork(it) }, ids.map { widgets.getViewFor(it)?.let(System::identityHashCode) },
                shade.activeNotifications.size, events.size, executed.size, replies.size, stubLog.size)
            quiet = if (now == last && now[0] == 0) quiet + 1 else 0
            last = now
        }
    }

    fun describe(i: Intent) = listOfNotNull(i.action, i.dataString, i.component?.className, i.extras?.let { extras(i) }).joinToString(" ")

    fun extras(i: Intent): String = i.extras?.let { b -> b.keySet().sorted().joinToString(", ", "{", "}") { "$it=${b.get(it)}" } } ?: "{}"
}

/**
 * Android's package parser reads an archive's (v1) signers; Robolectric's cannot (no native StrictJarFile), so the host
 * reads them with java.util.jar. Enable with `@Config(shadows = [HostPackageManager::class])`.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES or @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = super.getPackageArchiveInfo(path, flags and signing.inv()) ?: return null
        if (flags and signing == 0) return info
        val signers = java.util.jar.JarFile(path, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
                .flatMap { e -> jar.getInputStream(e).use { it.readBytes() }; e.certificates?.toList().orEmpty() }.distinct()
        }.map { Signature(it.encoded) }.toTypedArray()
        @Suppress("DEPRECATION")
        info.signatures = signers
        info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers) }
        return info
    }
}

/** Robolectric's session reports success at commit, without a status; Android's waits for the installer ([AppHost.installer]). */
@Implements(PackageInstaller.Session::class)
class HostInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    public override fun commit(statusReceiver: android.content.IntentSender) = ReflectionHelpers.setField(this, "statusReceiver", statusReceiver)
}
