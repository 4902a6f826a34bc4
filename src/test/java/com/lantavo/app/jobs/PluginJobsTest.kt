package com.lantavo.app.jobs

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.pm.ShortcutManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Icon
import androidx.core.view.WindowCompat
import androidx.work.WorkManager
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.google.firebase.FirebaseApp
import com.lantavo.app.R
import com.lantavo.app.host.AppHost
import com.lantavo.app.host.HostInstallSession
import com.lantavo.app.host.HostPackageManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.util.ReflectionHelpers

/** Jobs 4-15 (the tour's numbers): the plugins, called as the page calls them. */
@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    /**
     * JUnit 4 builds a new instance of the class for each test method, so every test gets its own
     * AppHost.
     */
    private val h = AppHost()

    /**
     * freshProcess runs before each test and close after it, so each host that is set up is also
     * released.
     */
    @Before fun start() { h.freshProcess() }
    @After fun stop() = h.close()

    /**
     * The JSON text is parsed into a JSObject; the default "{}" stands for a call made without
     * options.
     */
    private fun call(plugin: String, method: String, json: String = "{}") = h.call(plugin, method, JSObject(json))
    /**
     * Quoted because show and activity list texts inside quotes; List.contains then needs a whole
     * element to match, not a substring.
     */
    private fun text(id: Int) = "\"${h.app.getString(id)}\""

    /** Job 4: save/read/clear; widgets follow sign-in and sign-out but not a token refresh. */
    @Test fun sessionIsKeptAndWidgetsFollowSignInAndOut() {
        val todos = h.place("TodosListReceiver")
        // An access token made only of a space is rejected as missing.
        assertEquals("reject accessToken is required", call("LantavoSession", "save", """{"accessToken":" "}"""))
        // Nothing is stored before sign-in, so read resolves an empty object.
        assertEquals("resolve {}", call("LantavoSession", "read"))
        h.signIn()
        assertTrue(h.show(todos).contains("\"ارسال گزارش هفتگی\""))
        h.stubLog.clear()
        call("LantavoSession", "save", """{"accessToken":"stub-access-token-1"}""")
        h.settle()
        assertFalse(h.stubLog.any { "/todos" in it })
        assertEquals("resolve {\"accessToken\":\"stub-access-token-1\"}", call("LantavoSession", "read"))
        call("LantavoSession", "clear")
        assertTrue(h.show(todos).contains(text(R.string.widget_sign_in_title)))
    }

    /** Job 5: prompt, prompt again after a first refusal, denied after the second, granted; unsupported without Firebase. */
    @Test fun pushPermissionStates() {
        assertEquals("resolve {\"state\":\"prompt\"}", call("LantavoPush", "permission"))
        for (state in listOf("prompt", "denied")) {
            // With a 300 ms timeout the unanswered dialog leaves the call pending. The denial then
            // comes back as a late reply: "prompt" after the first refusal and "denied" after the
            // second.
            assertEquals("pending", h.call("LantavoPush", "requestPermission", timeoutMs = 300))
            h.permission(false)
            assertEquals(listOf("LantavoPush.requestPermission answered late: resolve {\"state\":\"$state\"}"), h.lateReplies())
        }
        // After two refusals no dialog is shown, and the call resolves "denied" at once.
        assertEquals("resolve {\"state\":\"denied\"}", call("LantavoPush", "requestPermission"))
        // Granting here skips the dialog, as a change made in the system's settings would.
        shadowOf(h.app).grantPermissions(POST_NOTIFICATIONS) // in the system's settings
        assertEquals("resolve {\"state\":\"granted\"}", call("LantavoPush", "permission"))
        // With the default FirebaseApp deleted, the same call reports "unsupported".
        FirebaseApp.getInstance().delete()
        assertEquals("resolve {\"state\":\"unsupported\"}", call("LantavoPush", "requestPermission"))
    }

    /** Job 6: FCM gives no token here (no Google services): NO_TOKEN; NOT_CONFIGURED without Firebase. */
    @Test fun pushToken() {
        assertEquals("reject NO_TOKEN", call("LantavoPush", "token"))
        FirebaseApp.getInstance().delete()
        assertEquals("reject NOT_CONFIGURED", call("LantavoPush", "token"))
    }

    /** Job 7: a data-only push in the background is a rich notification; in the foreground a message event; tokens are events. */
    @Test fun pushMessagesAndTokens() {
        // Going home puts the app in the background, so the data-only push becomes a notification
        // rather than an event.
        h.home()
        // richBody carries a script tag; the shown body below keeps only "Bold".
        h.push(JSONObject().put("data", JSONObject().put("title", "Hi").put("body", "plain").put("richBody", "<b>Bold</b><script>x()</script>")
            .put("footer", "foot").put("color", "#FF0000").put("notificationId", "7").put("link", "/p")
            .put("largeIcon", h.httpUrl + "/ic_stat_notification.png").put("image", h.webUrl + "/ic_stat_notification.png")))
        val shown = h.notifications().single()
        assertTrue(shown, shown.startsWith("#1 default | Hi | Bold | foot | \"Hi\" \"Bold\" [bitmap ")) // the picture
        // "#FF0000" comes back as opaque ARGB, 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), h.app.getSystemService(NotificationManager::class.java).activeNotifications[0].notification.color)
        // Only the image on webUrl is fetched; no request to httpUrl, where largeIcon points,
        // appears in the log.
        assertEquals(listOf("web GET /ic_stat_notification.png -> 200"), h.stubLog.filter { it.startsWith("web") || it.startsWith("http") })
        // Notifications are numbered from 1. Tapping one starts MainActivity with the push's link
        // and notificationId as extras.
        assertTrue(h.tapNotification(1).single().startsWith("started MainActivity {link=/p, notificationId=7}"))
        // The tap brought MainActivity forward, so this push is delivered as a message event.
        h.push(JSONObject().put("data", JSONObject().put("title", "Hi2")))
        h.token("tok-1")
        // takeEvents drains the events in the order they came. org.json escapes the slash in "/p"
        // as "\/p".
        assertEquals(listOf("LantavoPush tap {\"notificationId\":\"7\",\"link\":\"\\/p\"}", "LantavoPush message {\"title\":\"Hi2\"}",
            "LantavoPush token {\"token\":\"tok-1\"}"), h.takeEvents())
    }

    /** Job 8: the system's app-details screen for this package. */
    @Test fun appSettingsOpensTheDetailsScreen() {
        assertEquals("resolve {}", call("LantavoAppSettings", "open"))
        assertEquals(listOf("started outside the app: android.settings.APPLICATION_DETAILS_SETTINGS package:com.lantavo.app"), h.startedActivities())
    }

    /** Job 9: a page sound loads and plays; load rejects a missing name/path and a file that cannot be opened; play of an unknown name resolves silently. */
    @Test fun soundsLoadAndPlay() {
        // The plugin instance is reached through the bridge so that its private soundPool and
        // soundIds can be read by reflection. played lists the ids in Robolectric's record of
        // playbacks.
        val sounds = h.main!!.get().bridge.getPlugin("LantavoSounds").instance
        fun played() = ReflectionHelpers.getField<List<ShadowSoundPool.Playback>>(
            Shadow.extract<ShadowSoundPool>(ReflectionHelpers.getField(sounds, "soundPool")), "playedSounds").map { it.soundId }
        assertEquals("resolve {}", call("LantavoSounds", "load", """{"name":"beep","path":"/sounds/tap.wav"}"""))
        assertEquals("resolve {}", call("LantavoSounds", "play", """{"name":"beep"}"""))
        // The id that SoundPool gave "beep". After the unknown "tap" is played, the record still
        // holds only this one playback.
        val beep = listOf(ReflectionHelpers.getField<Map<String, Int>>(sounds, "soundIds")["beep"])
        assertEquals(beep, played())
        assertEquals("reject A sound needs a name and a path", call("LantavoSounds", "load", """{"path":"/tap.wav"}"""))
        assertEquals("reject The sound file could not be opened", call("LantavoSounds", "load", """{"name":"tap","path":"/none.wav"}"""))
        assertEquals("resolve {}", call("LantavoSounds", "play", """{"name":"tap"}"""))
        assertEquals(beep, played())
    }

    /** Job 10: colours and icons of the status bar; a colour that is not hex is rejected. */
    @Test fun systemBarsApply() {
        assertEquals("resolve {}", call("LantavoSystemBars", "apply", """{"color":"#F4F1EA","lightBackground":true}"""))
        val window = h.main!!.get().window
        // The status bar and the window background both take the colour, with full alpha added.
        assertEquals(0xFFF4F1EA.toInt(), window.statusBarColor)
        assertEquals(0xFFF4F1EA.toInt(), (window.decorView.background as ColorDrawable).color)
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        assertEquals("reject color must be a hex colour", call("LantavoSystemBars", "apply", """{"color":"nothex"}"""))
        // A call without any colour gets the same rejection as one that is not hex.
        assertEquals("reject color must be a hex colour", call("LantavoSystemBars", "apply"))
    }

    /**
     * Builds the options from the map that updateApk returns (url, size, sha256). versionName is
     * the code followed by ".0"; for example, 2 gives "2.0".
     */
    private fun download(apk: Map<String, String>, versionCode: Int) = call("LantavoUpdate", "download",
        """{"url":"${apk["url"]}","sizeBytes":${apk["size"]},"sha256":"${apk["sha256"]}","versionCode":$versionCode,"versionName":"$versionCode.0"}""")

    /** Job 11: info, validation, the download through DownloadWorker, status, cancel. */
    @Test fun updateDownloads() {
        assertEquals("resolve {\"versionCode\":1,\"versionName\":\"1.0\"}", call("LantavoUpdate", "info"))
        // A plain http URL is refused, with "url" as the code.
        assertEquals("reject url [url]", call("LantavoUpdate", "download", """{"url":"http://x/a.apk","sizeBytes":1,"versionCode":2}"""))
        val apk = h.updateApk(2)
        assertEquals("resolve {}", download(apk, 2))
        h.runWork()
        // distinct folds repeated progress events that carry the same counts.
        assertEquals(listOf("LantavoUpdate progress {\"received\":${apk["size"]},\"total\":${apk["size"]}}", "LantavoUpdate downloadFinished {}"),
            h.takeEvents().distinct())
        assertEquals("resolve {\"state\":\"ready\",\"received\":${apk["size"]},\"total\":${apk["size"]},\"versionCode\":2}", call("LantavoUpdate", "status"))
        assertTrue(h.notifications().single().startsWith("#1 app-update-result"))
        // Cancelling resets the status to idle with zero counts and removes the result
        // notification.
        assertEquals("resolve {}", call("LantavoUpdate", "cancelDownload"))
        assertEquals("resolve {\"state\":\"idle\",\"received\":0,\"total\":0,\"versionCode\":0}", call("LantavoUpdate", "status"))
        assertEquals(emptyList<String>(), h.notifications())
    }

    /** Job 12: nothing to install without a download; an APK of other signers is refused and dropped; a trusted one goes to the installer, which may ask the user or fail. */
    @Test @Config(shadows = [HostPackageManager::class, HostInstallSession::class]) fun updateInstalls() {
        // Under HostPackageManager, installing from unknown sources is not allowed, so canInstall
        // resolves false.
        assertEquals("resolve {\"allowed\":false}", call("LantavoUpdate", "canInstall"))
        call("LantavoUpdate", "openInstallSettings")
        assertEquals(listOf("started outside the app: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.lantavo.app"), h.startedActivities())
        assertEquals("reject missing [missing]", call("LantavoUpdate", "install"))
        // The unsigned APK downloads, but install refuses it. The refusal also drops the file, so
        // status goes back to idle and install then reports missing.
        download(h.updateApk(2, signed = false), 2)
        h.runWork()
        assertEquals("reject signature [signature]", call("LantavoUpdate", "install"))
        assertEquals("resolve {\"state\":\"idle\",\"received\":0,\"total\":0,\"versionCode\":0}", call("LantavoUpdate", "status"))
        assertEquals("reject missing [missing]", call("LantavoUpdate", "install"))
        download(h.updateApk(2), 2)
        h.runWork()
        // The trusted APK is handed to the install session. The installer's answers below come
        // through HostInstallSession.
        assertEquals("resolve {}", call("LantavoUpdate", "install"))
        h.installer("ask")
        assertEquals(listOf("started outside the app: android.content.pm.action.CONFIRM_INSTALL"), h.startedActivities())
        // Clears the events the "ask" step raised so that only the failure's event is compared.
        h.takeEvents()
        h.installer("fail")
        // A failing installer reaches the page as installFailed with status 1.
        assertEquals(listOf("LantavoUpdate installFailed {\"status\":1}"), h.takeEvents())
    }

    /** Job 13: the catalogue of the seven providers, a preview PNG, a pin request; an unknown receiver is rejected. */
    @Test fun widgetCatalogPreviewPin() {
        // The "resolve " prefix is stripped so the payload can be parsed as JSON.
        val entries = JSONObject(call("LantavoWidgets", "catalog").removePrefix("resolve ")).getJSONArray("entries")
        val all = (0 until entries.length()).map { entries.getJSONObject(it) }
        assertEquals(7, all.size)
        // Exactly two providers are marked pro, and they come in catalogue order.
        assertEquals(listOf("HabitsHeatmapReceiver", "WigiArzSingleReceiver"), all.filter { it.getBoolean("pro") }.map { it.getString("receiver").substringAfterLast('.') })
        val todos = all.single { it.getString("receiver").endsWith("TodosListReceiver") }
        assertEquals(h.app.getString(R.string.todos_list_label), todos.getString("label"))
        val receiver = """{"receiver":"${todos.getString("receiver")}"}"""
        // The preview is a PNG data URL; "iVBOR" is how the PNG signature begins in base64.
        assertTrue(call("LantavoWidgets", "preview", receiver).startsWith("resolve {\"image\":\"data:image\\/png;base64,iVBOR"))
        assertEquals("resolve {\"requested\":true}", call("LantavoWidgets", "pin", receiver))
        assertEquals("reject unknown receiver", call("LantavoWidgets", "pin", """{"receiver":"x.Nope"}"""))
    }

    /** Job 14: a launcher shortcut with the fetched icon (or the launcher icon); a bad app id is rejected. */
    @Test fun pinMiniApp() {
        assertEquals("resolve {\"requested\":true}", call("LantavoWidgets", "pinMiniApp", """{"appId":"calc","name":"Calc","icon":"${h.webUrl}/ic_stat_notification.png"}"""))
        assertEquals("resolve {\"requested\":true}", call("LantavoWidgets", "pinMiniApp", """{"appId":"notes","name":"Notes"}"""))
        // An app id containing a slash is rejected.
        assertEquals("reject unknown mini app", call("LantavoWidgets", "pinMiniApp", """{"appId":"a/b"}"""))
        val pinned = h.app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.associate { it.id to it.icon?.type }
        // Shortcut ids are "mini-app-" followed by the app id. A fetched icon becomes a bitmap
        // icon; without one, a resource icon is used.
        assertEquals(mapOf("mini-app-calc" to Icon.TYPE_BITMAP, "mini-app-notes" to Icon.TYPE_RESOURCE), pinned)
        // tapShortcut counts from 1, so the index is shifted by one.
        h.tapShortcut(pinned.keys.indexOf("mini-app-calc") + 1)
        assertEquals(listOf("LantavoWidgets miniApp {\"appId\":\"calc\"}"), h.takeEvents())
    }

    /** Job 15: changed starts the syncs of placed widgets; pro locks/unlocks; currencies reach the prices widget. */
    @Test fun widgetsChangedProCurrencies() {
        h.signIn()
        val heatmap = h.place("HabitsHeatmapReceiver")
        val prices = h.place("WigiArzPricesReceiver")
        h.place("TodosListReceiver")
        h.runWork()
        h.stubLog.clear()
        call("LantavoWidgets", "changed", """{"data":"todos"}""")
        h.settle()
        assertEquals(listOf("GET /todos/v2/@me?page=1&limit=50&dateFilter=today -> 200"), h.stubLog.toList())
        val pro = text(R.string.widget_pro_title)
        assertTrue(h.show(heatmap).contains(pro))
        call("LantavoWidgets", "pro", """{"isPro":true}""")
        // Setting pro to true unlocks the heatmap without a new sync.
        assertFalse(h.show(heatmap).contains(pro))
        assertEquals("reject no status", call("LantavoWidgets", "pro"))
        // codes is the list of currencies to show; once runWork syncs, the prices widget shows
        // BTC.
        h.call("LantavoWidgets", "currencies", JSObject().put("codes", JSArray(listOf("BTC"))))
        h.runWork()
        assertTrue(h.show(prices).contains("\"BTC\""))
    }
}
