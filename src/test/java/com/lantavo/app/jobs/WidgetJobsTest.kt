package com.lantavo.app.jobs

import android.icu.util.Calendar
import android.icu.util.TimeZone
import android.icu.util.ULocale
import android.widget.ImageView
import androidx.work.WorkManager
import com.lantavo.app.R
import com.lantavo.app.host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.ZoneId
import java.util.concurrent.TimeUnit

internal fun persian(n: Int) = n.toString().map { '۰' + (it - '0') }.joinToString("")

/** Jobs 16-23 (the tour's numbers): the widgets on the home screen, fed by the stand-in through the workers. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lantavo.app"])
class WidgetJobsTest {
    private val h = AppHost()
    private val tehran = ZoneId.of("Asia/Tehran")

    @Before fun start() { h.freshProcess() }
    @After fun stop() = h.close()

    private fun text(id: Int) = "\"${h.app.getString(id)}\""
    private fun screen(name: String) = listOf("LantavoWidgets open {\"screen\":\"$name\"}")

    /** The Jalali day of the month at the host's clock, as the widgets write it. */
    private fun jalaliDay(): String = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"), ULocale("fa_IR@calendar=persian"))
        .apply { timeInMillis = h.now().toEpochMilli() }.get(Calendar.DAY_OF_MONTH).let(::persian)

    /** Tint of the widget's text image [label] (FontText paints white glyphs and tints them). */
    private fun tint(id: Int, label: String): Int? {
        fun find(v: android.view.View): ImageView? = if (v is ImageView && v.contentDescription == label) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val image = find(h.widgetView(id)!!)!!
        return image.imageTintList?.defaultColor ?: image.colorFilter?.let { org.robolectric.util.ReflectionHelpers.callInstanceMethod<Int>(it, "getColor") }
    }

    /** 24 hours on, Glance's sessions (45 s) have long ended; the host's clock jump alone leaves them running. */
    private fun endGlanceSessions() {
        WorkManager.getInstance(h.app).cancelAllWorkByTag("androidx.glance.session.SessionWorker")
        h.settle()
    }

    /** Job 16: the Jalali date of Tehran in three shapes, holidays from GET /date/events, a tap opens the calendar. */
    @Test fun calendarToday() {
        val square = h.place("CalendarTodayReceiver")
        assertTrue(h.show(square).contains(text(R.string.widget_sign_in_title)))
        h.signIn()
        val strip = h.place("CalendarTodayReceiver", 250, 110)
        val tall = h.place("CalendarTodayReceiver", 110, 250)
        h.runWork()
        assertTrue(h.stubLog.any { it.startsWith("GET /date/events") })
        for (id in listOf(square, strip, tall)) assertTrue(h.show(id).toString(), h.show(id).contains("\"${jalaliDay()}\""))
        h.takeEvents()
        h.tap(square, jalaliDay())
        assertEquals(screen("calendar"), h.takeEvents())
        // The stand-in's sample holiday is three days on.
        h.clock(h.now().plus(Duration.ofDays(3)))
        endGlanceSessions()
        h.runWork()
        h.show(square)
        assertEquals(h.app.getColor(R.color.widget_danger), tint(square, jalaliDay()))
    }

    /** Job 17: streak, top mood and mascot from MoodSyncWorker's moods; a tap opens the mood screen. */
    @Test fun moodHero() {
        h.signIn()
        val id = h.place("MoodHeroReceiver")
        h.runWork()
        val shown = h.show(id).joinToString(" ")
        for (part in listOf("[mood_hero_backdrop_happy]", "[mascot_", text(R.string.mood_streak_label), "\"۷\"")) assertTrue(shown, part in shown)
        h.takeEvents()
        h.tap(id, h.app.getString(R.string.mood_streak_label))
        assertEquals(screen("mood"), h.takeEvents())
    }

    /** Job 18: a tap on a ring logs a step at once; HabitLogWorker PUTs it. */
    @Test fun habitsList() {
        h.signIn()
        val id = h.place("HabitsListReceiver")
        h.runWork()
        assertTrue(h.show(id).contains("\"۳ از ۸ لیوان\""))
        h.tap(id, h.app.getString(R.string.habits_log, "نوشیدن آب"))
        assertTrue(h.show(id).contains("\"۴ از ۸ لیوان\""))
        h.runWork()
        assertTrue(h.stubLog.contains("PUT /widgets/habits/h1/progress -> 200"))
    }

    /** Job 20: a tap on the check completes a todo at once; TodoToggleWorker PATCHes it. */
    @Test fun todosList() {
        h.signIn()
        val id = h.place("TodosListReceiver")
        h.runWork()
        assertTrue(h.show(id).contains("\"۱ از ۵\""))
        h.tap(id, h.app.getString(R.string.todos_mark_done, "ارسال گزارش هفتگی"))
        assertTrue(h.show(id).containsAll(listOf("\"۲ از ۵\"", "[todo_check_done]")))
        h.runWork()
        assertTrue(h.stubLog.contains("PATCH /todos/t1 -> 200"))
    }

    /** Job 21: the tracked codes with price and change, synced every 30 minutes; a tap opens the currencies screen. */
    @Test fun wigiArzPrices() {
        h.signIn()
        val id = h.place("WigiArzPricesReceiver")
        h.runWork()
        assertTrue(h.show(id).containsAll(listOf("\"USD\"", "\"۹۸۵٬۰۰۰\"", "[ic_currency_up]", "\"EUR\"", "[ic_currency_down]")))
        val every = WorkManager.getInstance(h.app).getWorkInfosForUniqueWork("currencies-sync").get().single().periodicityInfo!!.repeatIntervalMillis
        assertEquals(TimeUnit.MINUTES.toMillis(30), every)
        h.takeEvents()
        h.tap(id, "USD")
        assertEquals(screen("currencies"), h.takeEvents())
    }

    /** Jobs 17, 18, 20, 21: with the API away the widgets show the failure; retry syncs again. */
    @Test fun failedWidgetsRetry() {
        h.stopStub()
        h.signIn()
        val ids = listOf("MoodHeroReceiver", "HabitsListReceiver", "TodosListReceiver", "WigiArzPricesReceiver").map { h.place(it) }
        h.runWork()
        for (id in ids) assertTrue(h.show(id).toString(), h.show(id).contains("\"خطا در بارگیری\""))
        h.startStub(h.apiUrl.substringAfterLast(':').toInt())
        for (id in ids) h.tap(id, "تلاش دوباره")
        h.runWork()
        val loaded = listOf(text(R.string.mood_streak_label), "\"نوشیدن آب\"", "\"تماس با مادر\"", "\"USD\"")
        for ((id, shows) in ids.zip(loaded)) assertTrue(h.show(id).toString(), shows in h.show(id).joinToString(" "))
    }

    /** Job 23: sign-out clears the cached data, sign-in syncs, the widgets that follow the day redraw at Tehran midnight. */
    @Test fun sessionAndDayChanges() {
        h.signIn()
        val todos = h.place("TodosListReceiver")
        val calendar = h.place("CalendarTodayReceiver")
        h.runWork()
        h.call("LantavoSession", "clear")
        assertTrue(h.show(todos).contains(text(R.string.widget_sign_in_title)))
        h.stopStub()
        h.signIn()
        assertTrue(h.show(todos).contains(text(R.string.todos_failed_title))) // nothing of the last session is left
        h.startStub(h.apiUrl.substringAfterLast(':').toInt())
        h.call("LantavoSession", "clear")
        h.stubLog.clear()
        h.signIn()
        h.settle()
        assertTrue(h.stubLog.any { it.startsWith("GET /todos") })
        assertTrue(h.show(todos).contains("\"تماس با مادر\""))
        val midnight = h.now().atZone(tehran).toLocalDate().plusDays(1).atStartOfDay(tehran).toInstant()
        h.clock(midnight.plusSeconds(60))
        endGlanceSessions()
        assertTrue(h.runWork().any { "DayChangeWorker" in it && "SUCCEEDED" in it })
        assertTrue(h.show(calendar).contains("\"${jalaliDay()}\""))
    }
}
