/*
 * Checks the habit widget's rules and storage. habitStep decides how far a tap moves a habit,
 * Habit.on rolls the day forward, and HabitReplies reads the many server reply shapes. HabitDays
 * and HabitHeatmap turn today, the calendar and history into done levels. HabitColor parses
 * colours, HabitsCache round-trips the data, and HabitsRepository merges pending local taps with
 * refreshed server data.
 */
package com.lantavo.app.widgets.habits

import com.lantavo.app.host.AppHost
import com.lantavo.app.network.WriteResult
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.Jalaali
import com.lantavo.app.widgets.core.isoDate
import com.lantavo.app.widgets.habits.data.HabitListState
import com.lantavo.app.widgets.habits.data.HabitsData
import com.lantavo.app.widgets.habits.data.HabitsRepository
import com.lantavo.app.widgets.habits.utils.Habit
import com.lantavo.app.widgets.habits.utils.HabitComparison
import com.lantavo.app.widgets.habits.utils.HabitDay
import com.lantavo.app.widgets.habits.utils.HabitDays
import com.lantavo.app.widgets.habits.utils.HabitFrequency
import com.lantavo.app.widgets.habits.utils.HabitReplies
import com.lantavo.app.widgets.habits.utils.HabitColor
import com.lantavo.app.widgets.habits.utils.HabitHeatmap
import com.lantavo.app.widgets.habits.utils.HabitStep
import com.lantavo.app.widgets.habits.utils.HeatFit
import com.lantavo.app.widgets.habits.utils.HeatLevel
import com.lantavo.app.widgets.habits.utils.HabitUnit
import com.lantavo.app.widgets.habits.utils.HabitsCache
import com.lantavo.app.widgets.habits.utils.habitStep
import com.lantavo.app.widgets.habits.utils.isDoneToday
import com.lantavo.app.widgets.habits.utils.on
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HabitRulesTest {
    /**
     * By default the habit counts TIMES toward a target of 8.
     */
    private fun habit(comparison: HabitComparison, unit: HabitUnit? = HabitUnit.TIMES, target: Int = 8) =
        Habit("h", "t", target = target, comparison = comparison, unit = unit)

    @Test fun stepFitsUnderTheGoalThenDependsOnTheComparison() {
        // MINUTES steps by 5: 5 of 12 still fits a whole step; at 10 it no longer does.
        assertEquals(HabitStep(5), habitStep(habit(HabitComparison.EXACT, HabitUnit.MINUTES, 12), 5))
        // At 10 of 12, one more 5-minute step would reach 15. AT_MOST then gives 0 with a ceiling
        // of 12, EXACT gives 0, and AT_LEAST keeps stepping by 5.
        assertEquals(HabitStep(0, ceiling = 12), habitStep(habit(HabitComparison.AT_MOST, HabitUnit.MINUTES, 12), 10))
        assertEquals(HabitStep(0), habitStep(habit(HabitComparison.EXACT, HabitUnit.MINUTES, 12), 10))
        assertEquals(HabitStep(5), habitStep(habit(HabitComparison.AT_LEAST, HabitUnit.MINUTES, 12), 10))
        // No unit steps by 1, and a target of 0 counts as 1.
        assertEquals(HabitStep(1), habitStep(habit(HabitComparison.EXACT, null, 0), 0))
        // AT_LEAST is done at 8 of 8, or when the day's done flag is set even at 1; 7 of 8 is not
        // done.
        assertTrue(habit(HabitComparison.AT_LEAST).copy(today = HabitDay("d", 8)).isDoneToday)
        assertTrue(habit(HabitComparison.AT_LEAST).copy(today = HabitDay("d", 1, true)).isDoneToday)
        assertFalse(habit(HabitComparison.AT_LEAST).copy(today = HabitDay("d", 7)).isDoneToday)
    }

    @Test fun onTodayMovesAnOldDayIntoHistoryOnce() {
        val h = Habit("h", "t", today = HabitDay("2024-03-19", 3, true), history = listOf(HabitDay("2024-03-19", 1), HabitDay("2024-03-18", 2)))
        // Rolling to the same date changes nothing.
        assertEquals(h, h.on("2024-03-19"))
        val moved = h.on("2024-03-20")
        assertEquals(HabitDay("2024-03-20"), moved.today)
        // The old today replaces its history entry of the same date, so 1 becomes 3 with done set.
        // History stays in ascending order, and today restarts empty on the new date.
        assertEquals(listOf(HabitDay("2024-03-18", 2), HabitDay("2024-03-19", 3, true)), moved.history)
        val undated = h.copy(today = HabitDay("", 4))
        // A today with a blank date is stamped with the new date and keeps its value instead of
        // moving to history.
        assertEquals(undated.copy(today = HabitDay("2024-03-20", 4)), undated.on("2024-03-20"))
    }

    @Test fun repliesAcceptEveryListShapeWithDefaults() {
        // The numeric id 7 becomes "7" and the title is trimmed. Lowercase "minutes" is not
        // recognised, so the unit is null. progressThisPeriod fills periodDone and periodRequired.
        // The duplicate id, the blank title and the row without an id are dropped, and the today
        // timestamp is cut to its date.
        val rows = """[{"id": 7, "title": " Water ", "emoji": null, "unit": "minutes", "frequencyCount": 0,
            "progressThisPeriod": {"done": 2, "required": 3}}, {"id": 7, "title": "dup"}, {"id": "x", "title": " "}, {"title": "no id"},
            {"id": "w", "title": "Walk", "comparison": "EXACT", "unit": "MINUTES", "frequency": "WEEKLY", "today": {"date": "2024-03-20T08:00:00Z", "value": 5}}]"""
        val expected = listOf(
            Habit("7", "Water", unit = null, today = HabitDay(""), periodDone = 2, periodRequired = 3),
            Habit("w", "Walk", comparison = HabitComparison.EXACT, unit = HabitUnit.MINUTES, frequency = HabitFrequency.WEEKLY, today = HabitDay("2024-03-20", 5)),
        )
        // Five wrappings all give the same list; a data object with no items falls back to the
        // root items.
        for (body in listOf(rows, """{"data": {"items": $rows}}""", """{"items": $rows}""", """{"data": $rows}""", """{"data": {}, "items": $rows}"""))
            assertEquals(body, expected, HabitReplies.list(body))
        assertNull(HabitReplies.list("{}"))
        assertNull(HabitReplies.list("5"))
        val calendar = """{"calendarData": {"2024-03": {"2024-03-20T00:00:00Z": {"value": 3, "isDone": true}, "2024-03-19": {}}}}"""
        val days = mapOf("2024-03-20" to HabitDay("2024-03-20", 3, true), "2024-03-19" to HabitDay("2024-03-19"))
        assertEquals(days, HabitReplies.calendar(calendar))
        assertEquals(days, HabitReplies.calendar("""{"data": $calendar}"""))
        // Unlike list, calendar reads only inside data once data exists: dropping the leading
        // brace builds a data object with no calendarData beside a root calendarData, and the
        // result is null.
        assertNull(HabitReplies.calendar("""{"data": {}, ${calendar.drop(1)}"""))
        assertNull(HabitReplies.calendar("[]"))
    }

    @Test fun weekStripAndCacheAndListState() {
        val today = Jalaali.gregorianToJdn(2024, 3, 20) // a Wednesday
        val week = HabitDays.weekOf(today)
        // Weeks start on Saturday, so Wednesday gives today − 4 through today + 2.
        assertEquals((today - 4..today + 2).toList(), week)
        val h = Habit("h", "t", target = 3, today = HabitDay(isoDate(today), 1, true),
            history = listOf(HabitDay(isoDate(today - 1), 3), HabitDay(isoDate(today - 2), 2)))
        val strip = HabitDays.week(h, week, today)
        // With a target of 3, today is done by its flag at value 1, yesterday by reaching 3, and
        // today − 2 at 2 is not done. The last two days are future.
        assertEquals(listOf(false, false, false, true, true, false, false), strip.map { it.isDone })
        assertEquals(listOf(0, 0, 2, 3, 1, 0, 0), strip.map { it.value })
        assertEquals(listOf(false, false, false, false, false, true, true), strip.map { it.isFuture })
        // Over the target is done only for AT_LEAST: an AT_MOST or EXACT day over it is missed.
        val over = h.copy(today = HabitDay(isoDate(today), 4), history = listOf(HabitDay(isoDate(today - 1), 4)))
        for (c in HabitComparison.entries) {
            assertEquals(c.name, c == HabitComparison.AT_LEAST, HabitDays.week(over.copy(comparison = c), week, today)[3].isDone)
            assertEquals(c.name, c == HabitComparison.AT_LEAST, over.copy(comparison = c).isDoneToday)
        }
        val calendars = mapOf("h" to mapOf("2024-03-20" to HabitDay("2024-03-20", 2, true)))
        val cached = HabitsCache.decode(HabitsCache.encode(listOf(h), calendars))!!
        assertEquals(listOf(h), cached.habits)
        assertEquals(calendars, cached.calendars)
        // Decoding needs the habits part; without it, or with text that is not JSON, it returns
        // null.
        assertNull(HabitsCache.decode("""{"calendars": {}}"""))
        assertNull(HabitsCache.decode("nope"))
        // A failed refresh that still has habits shows Loaded, rolled to the given date. Failure
        // with no habits is Failed, and no data at all is Loading.
        assertEquals(HabitListState.Loaded(listOf(h.on("2024-03-21"))), HabitsData(listOf(h), failed = true).state("2024-03-21"))
        assertEquals(HabitListState.Failed, HabitsData(failed = true).state("2024-03-21"))
        assertEquals(HabitListState.Loading, HabitsData().state("2024-03-21"))
    }

    @Test fun heatmapFitsTheCardAndReadsTodayCalendarThenHistory() {
        // Seven rows in 146 + 4 give a cell of 150/7 − 4 ≈ 17.43, and 204 / 21.43 fits 9 whole
        // weeks. A 40-wide card gets 4 weeks at (40 + 4)/4 − 4 = 7, and a 2000-wide card stops at
        // 26 weeks.
        assertEquals(HeatFit(9, 150f / 7 - 4), HabitHeatmap.fit(200f, 146f, 4f, 30f)) // rows cap the cell at ~17.4
        assertEquals(HeatFit(4, 7f), HabitHeatmap.fit(40f, 146f, 4f, 30f))
        assertEquals(26, HabitHeatmap.fit(2000f, 146f, 4f, 5f).weeks)
        val today = Jalaali.gregorianToJdn(2024, 3, 20) // a Wednesday
        val h = Habit("h", "t", target = 2, today = HabitDay(isoDate(today), 1),
            history = listOf(HabitDay(isoDate(today - 1)), HabitDay(isoDate(today - 2) + "T10:00:00Z", 2), HabitDay(isoDate(today - 3), 1)))
        val calendar = listOf(today, today - 1, today + 1).associate { isoDate(it) to HabitDay(isoDate(it), 0, true) }
        val grid = HabitHeatmap.grid(h, calendar, today, 4)
        assertEquals(4, grid.size)
        // From Saturday, today − 4 has no record and is NONE. Today − 3 is 1 of 2, so PART. Today
        // − 2 is 2 with a timestamped date, so DONE. Today − 1 is DONE from the calendar over an
        // empty history day. Today is PART from its own record although the calendar says done.
        // The last two days are FUTURE even with a calendar entry.
        assertEquals(listOf(HeatLevel.NONE, HeatLevel.PART, HeatLevel.DONE, HeatLevel.DONE, HeatLevel.PART, HeatLevel.FUTURE, HeatLevel.FUTURE),
            grid.last().map { it.level })
        assertEquals(listOf(false, false, false, false, true, false, false), grid.last().map { it.isToday })
        assertEquals(HeatLevel.NONE, grid.first().first().level)
        val over = h.copy(history = listOf(HabitDay(isoDate(today - 1), 3)))
        for (c in HabitComparison.entries) assertEquals(c.name, if (c == HabitComparison.AT_LEAST) HeatLevel.DONE else HeatLevel.PART,
            HabitHeatmap.grid(over.copy(comparison = c), emptyMap(), today, 4).last()[3].level)
    }

    @Test fun habitColoursParseShortAndLongHex() {
        // Each digit of a short hex is doubled, alpha is always FF, and surrounding spaces and a
        // missing # are accepted.
        assertEquals(0xFFAABBCC.toInt(), HabitColor.parse("#abc"))
        assertEquals(0xFFA1B2C3.toInt(), HabitColor.parse(" A1B2C3 "))
        for (bad in listOf(null, "", "#abcd", "#ggg", "red")) assertNull(bad, HabitColor.parse(bad))
        // hex drops the alpha and writes lowercase. withAlpha(0.5) gives 0x7F, since 255 × 0.5 =
        // 127.5 is cut to 127.
        assertEquals("#ff0000", HabitColor.hex(0x80FF0000.toInt()))
        assertEquals(0x7F112233, HabitColor.withAlpha(0xFF112233.toInt(), 0.5f))
        assertTrue(HabitColor.isLight(0xFFFFEB3B.toInt()))
        assertFalse(HabitColor.isLight(0xFF2196F3.toInt()))
    }

    @Test fun repositoryKeepsPendingStepsAndFlagsFailures() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        AppHost.forget(ctx, HabitsRepository::class.java)
        val todayKey = isoDate(CalendarClock.todayJdn())
        AppHost().startApi().use { stub ->
            AppHost.saveSession(ctx)
            val repo = HabitsRepository.get(ctx)
            fun water() = repo.data.value.find("h1")!!.today
            assertTrue(repo.refresh())
            assertEquals(listOf("h1", "h2", "h3", "h4"), repo.data.value.habits!!.map { it.id })
            assertEquals(HabitDay(todayKey, 3, false), water())
            // log applies at once: 3 + 5 reaches the target of 8 and sets done.
            val date = repo.log("h1", 5)
            assertEquals(HabitDay(todayKey, 8, true), water())
            // The refreshed server data still reads 3, yet the pending tap keeps the value at 8.
            assertTrue(repo.refresh()) // the server has not seen the tap yet
            assertEquals(8, water().value)
            assertEquals(WriteResult.SAVED, repo.sendLog("h1", date, 5))
            assertTrue(repo.refresh())
            assertEquals(8, water().value)
            repo.log("h1", 1)
            stub.offline()
            // An offline send returns OFFLINE, and the tap stays pending locally.
            assertEquals(WriteResult.OFFLINE, repo.sendLog("h1", date, 1))
            assertFalse(repo.refresh())
            // With habits held, an offline refresh sets offline but not failed.
            assertTrue(repo.data.value.offline && !repo.data.value.failed)
            stub.online()
            assertTrue(repo.refresh()) // the offline tap is still pending
            // 8 plus the still-pending tap of 1 gives 9 after the online refresh.
            assertEquals(9, water().value)
            assertEquals(WriteResult.REJECTED, repo.sendLog("nope", date, 1))
            repo.clear()
            stub.offline()
            // After clear there are no habits, and the same offline refresh sets failed and not
            // offline.
            assertFalse(repo.refresh())
            assertTrue(repo.data.value.failed && !repo.data.value.offline)
            stub.online()
            // A reply landing after sign-out is dropped.
            repo.clear()
            SessionStore.clear(ctx)
            repo.refresh()
            // Once the session is cleared, the data stays at the default HabitsData.
            assertEquals(HabitsData(), repo.data.value)
        }
    }
}
