package com.lantavo.app.jobs

import com.getcapacitor.JSObject
import com.lantavo.app.host.AppHost
import com.lantavo.app.push.PushTaps
import com.lantavo.app.widgets.calendar.data.CalendarRepository
import com.lantavo.app.widgets.core.MoodRepository
import com.lantavo.app.widgets.core.ProRepository
import com.lantavo.app.widgets.habits.data.HabitsRepository
import com.lantavo.app.widgets.mood.data.MoodHeroRepository
import com.lantavo.app.widgets.todos.data.TodosRepository
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page signs in with the stand-in's tokens. */
internal fun AppHost.signIn() = call("LantavoSession", "save",
    JSObject().put("accessToken", "stub-access-token-1").put("refreshToken", "stub-refresh-token-1"))

/** A new process: the app's singletons forget the last test. */
internal fun AppHost.freshProcess(): AppHost {
    AppHost.forget(app, CurrencyRepository::class.java, TodosRepository::class.java, MoodHeroRepository::class.java, MoodRepository::class.java,
        ProRepository::class.java, CalendarRepository::class.java, HabitsRepository::class.java)
    PushTaps.take()
    return start()
}

/** Takes the events sent to the page so far. */
internal fun AppHost.takeEvents(): List<String> = generateSequence { events.poll() }.toList()

/** Jobs 1-3 (the tour's numbers): the app shell. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val h = AppHost()

    @Before fun start() { h.freshProcess() }
    @After fun stop() = h.close()

    /** Job 1: every Lantavo plugin is on the bridge, the page comes from assets/public. */
    @Test fun startRegistersThePluginsAndLoadsTheWebApp() {
        for (p in listOf("LantavoSession", "LantavoWidgets", "LantavoSystemBars", "LantavoAppSettings", "LantavoSounds", "LantavoPush", "LantavoUpdate")) {
            assertEquals("no method $p.none", h.call(p, "none"))
        }
        assertEquals("https://localhost", h.main!!.get().bridge.webView.url)
    }

    /** Job 2: the page may claim the back key; unclaimed, the default back finishes the activity. */
    @Test fun backGoesToThePageFirst() {
        h.back(true)
        assertTrue(h.main?.get()?.isFinishing == false)
        h.back(false)
        assertTrue(h.main?.get()?.isFinishing != false)
    }

    /** Job 3: notification, widget and shortcut taps reach the page, on a cold start and on onNewIntent. */
    @Test fun tapsThatOpenTheAppBecomeEvents() {
        h.back(false)
        h.takeEvents()
        h.intent(JSONObject().put("screen", "todos")) // cold start: kept until LantavoWidgets attaches
        h.settle() // the page's listeners are added on Capacitor's plugin thread
        assertEquals(listOf("LantavoWidgets open {\"screen\":\"todos\"}"), h.takeEvents())
        h.back(false)
        h.intent(JSONObject().put("notificationId", "n1").put("kind", "chat").put("link", "/c/1")) // cold start
        h.intent(JSONObject().put("kind", "chat")) // neither id nor link: not a notification tap
        h.intent(JSONObject().put("screen", "habits"))
        h.intent(JSONObject().put("miniApp", "calc"))
        assertEquals(listOf("LantavoPush tap {\"notificationId\":\"n1\",\"kind\":\"chat\",\"link\":\"\\/c\\/1\"}",
            "LantavoWidgets open {\"screen\":\"habits\"}", "LantavoWidgets miniApp {\"appId\":\"calc\"}"), h.takeEvents())
    }
}
