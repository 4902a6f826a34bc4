package com.lantavo.app.jobs

import com.getcapacitor.JSObject
import com.lantavo.app.MainActivity
import com.lantavo.app.R
import com.lantavo.app.host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneId

/**
 * Issue 5: the Pro widgets' picker sheets (jobs 19 and 22) and the mood period sheet (job 17).
 * Pro is set by the page's LantavoWidgets.pro call; each sync asks the stand-in, which answers unpaid,
 * so the call is made again after a sync.
 */
@RunWith(RobolectricTestRunner::class)
class PickerJobsTest {
    private val h = AppHost()

    @Before fun start() { h.freshProcess() }
    @After fun stop() = h.close()

    private fun text(id: Int) = "\"${h.app.getString(id)}\""
    private fun pro() { h.call("LantavoWidgets", "pro", JSObject().put("isPro", true)); h.settle() }
    private fun rows() = h.activity().filter { " / " in it }

    /** Job 22: without Pro the single price shows the lock (the heatmap's is in the widgets' pro call test). */
    @Test fun singleCurrencyIsLockedWithoutPro() {
        h.signIn()
        val id = h.place("WigiArzSingleReceiver")
        h.runWork()
        assertTrue(h.show(id).contains(text(R.string.widget_pro_title)))
    }

    /** Job 19: the pick area opens the habit sheet; a pick shows that habit's heatmap; its button logs a step. */
    @Test fun heatmapHabitPicker() {
        h.signIn()
        val id = h.place("HabitsHeatmapReceiver")
        h.runWork()
        pro()
        assertEquals(listOf("started HabitPickerActivity {appWidgetId=$id}"), h.tap(id, h.app.getString(R.string.habits_pick_empty_title)))
        assertEquals(listOf("💧 نوشیدن آب", "📖 مطالعه", "📱 زمان صفحه‌نمایش", "🧘 مدیتیشن"), rows().map { it.removePrefix("\"").substringBefore(" / ") })
        h.click("مطالعه")
        h.settle()
        assertTrue(h.top() is MainActivity) // the sheet closed
        h.runWork()
        pro()
        val heatmap = h.show(id).joinToString(" ")
        assertTrue(heatmap, "\"مطالعه\"" in heatmap && "[bitmap" in heatmap)
        h.tap(id, h.app.getString(R.string.habits_log, "مطالعه"))
        h.runWork()
        assertTrue(h.stubLog.contains("PUT /widgets/habits/h2/progress -> 200"))
    }

    /** Job 22: a failed list retries; search and kind chips narrow the currencies; a pick shows its price. */
    @Test fun singleCurrencyPicker() {
        h.signIn()
        val id = h.place("WigiArzSingleReceiver")
        h.runWork()
        pro()
        h.stopStub()
        assertEquals(listOf("started CurrencyPickerActivity {appWidgetId=$id}"), h.tap(id, h.app.getString(R.string.wigiarz_empty_pick)))
        assertTrue(h.activity().contains(text(R.string.wigiarz_list_failed)))
        h.startStub(h.apiUrl.substringAfterLast(':').toInt())
        h.click("picker_retry")
        h.settle()
        assertEquals(5, rows().size)
        h.type("picker_search", "یورو")
        assertEquals(listOf("\"یورو / EUR\""), rows())
        h.type("picker_search", "")
        h.click(h.app.getString(R.string.wigiarz_kind_crypto))
        assertEquals(listOf("BTC\"", "ETH\""), rows().map { it.substringAfter(" / ") })
        h.click("BTC")
        h.settle()
        assertTrue(h.top() is MainActivity)
        h.runWork()
        pro()
        assertTrue(h.show(id).contains("\"۹۷٬۲۵۰٫۵\""))
    }

    /** Job 17: the configure sheet switches the mood widget from this month to this week. */
    @Test fun moodPeriodSheet() {
        h.signIn()
        val id = h.place("MoodHeroReceiver")
        h.runWork()
        assertEquals(listOf("started MoodPeriodActivity {appWidgetId=$id}"), h.configure(id))
        h.click(h.app.getString(R.string.mood_period_week))
        // Saturday to today: the pill counts the days of the week so far.
        val days = (h.now().atZone(ZoneId.of("Asia/Tehran")).dayOfWeek.value + 1) % 7 + 1
        assertTrue(h.show(id).any { it.endsWith(" از ${persian(days)}\"") })
    }
}
