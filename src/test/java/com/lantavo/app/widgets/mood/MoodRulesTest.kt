/*
 * Checks the mood widget's rules and its two repositories against a fixed date, then drives the
 * repositories through AppHost's stub API. The pure tests build a MoodLog from day offsets with
 * log and pass the same today to each helper, so each expected number can be counted by hand from
 * the offsets. The repository test needs its calls in order: the session is saved, the hero is
 * refreshed and saves are made, and only then are a proxy and the stub's offline switch used to
 * force a late reply and failures.
 */
package com.lantavo.app.widgets.mood

import com.lantavo.app.host.AppHost
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.Jalaali
import com.lantavo.app.widgets.core.Mood
import com.lantavo.app.widgets.core.MoodChange
import com.lantavo.app.widgets.core.MoodLog
import com.lantavo.app.widgets.core.MoodRepository
import com.lantavo.app.widgets.core.MoodWindow
import com.lantavo.app.widgets.core.isoDate
import com.lantavo.app.widgets.mood.data.MoodHeroData
import com.lantavo.app.widgets.mood.data.MoodHeroRepository
import com.lantavo.app.widgets.mood.utils.Mascot
import com.lantavo.app.widgets.mood.utils.MoodHeroState
import com.lantavo.app.widgets.mood.utils.MoodPeriod
import com.lantavo.app.widgets.mood.utils.mascotFor
import com.lantavo.app.widgets.mood.utils.moodHeroState
import com.lantavo.app.widgets.mood.utils.moodStreak
import com.lantavo.app.widgets.mood.utils.mostFrequentMood
import com.lantavo.app.widgets.mood.utils.periodStart
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MoodRulesTest {
    private val today = Jalaali.gregorianToJdn(2024, 3, 20) // Wednesday, 1 Farvardin 1403
    /**
     * Each pair is a number of days before today and a mood, so 0 to SAD is today and 2 to SAD is
     * two days earlier. A repeated offset keeps only the last mood, as associate does.
     */
    private fun log(vararg days: Pair<Int, Mood>) = MoodLog(days.associate { isoDate(today - it.first) to it.second })

    /**
     * Days 0 to 2 count, and the gap at day 3 hides day 4, giving 3. With today unlogged the run
     * starts yesterday, giving 2. With yesterday unlogged too, the streak is 0.
     */
    @Test fun streakSurvivesAnUnloggedTodayAndStopsAtAGap() {
        assertEquals(3, moodStreak(log(0 to Mood.SAD, 1 to Mood.SAD, 2 to Mood.SAD, 4 to Mood.SAD), today))
        assertEquals(2, moodStreak(log(1 to Mood.SAD, 2 to Mood.SAD), today))
        assertEquals(0, moodStreak(log(2 to Mood.SAD), today))
    }

    /**
     * Over today-3..today SAD and HAPPY each appear twice, and HAPPY wins the tie. Widening to
     * today-9 adds a third SAD. Nothing falls in today-8..today-4, so the result is null. The
     * first two cases only hold if both range ends are inclusive.
     */
    @Test fun mostFrequentMoodPrefersTheCheerierOnTiesWithinTheRange() {
        val moods = log(0 to Mood.SAD, 1 to Mood.HAPPY, 2 to Mood.SAD, 3 to Mood.HAPPY, 9 to Mood.SAD)
        assertEquals(Mood.HAPPY, mostFrequentMood(moods, today - 3, today))
        assertEquals(Mood.SAD, mostFrequentMood(moods, today - 9, today))
        assertNull(mostFrequentMood(moods, today - 8, today - 4))
    }

    /**
     * Each key is a streak and a top mood. Streak 0 gives SLEEP even with EXCITED, and at streak 7
     * the mood alone moves the result from HAPPY for SAD to CROWN for EXCITED.
     */
    @Test fun mascotFollowsStreakShiftedByTheTopMood() {
        val cases = mapOf(
            (0 to Mood.EXCITED) to Mascot.SLEEP, (1 to null) to Mascot.CALM, (2 to Mood.SAD) to Mascot.TIRED,
            (3 to Mood.NORMAL) to Mascot.HAPPY, (7 to Mood.SAD) to Mascot.HAPPY, (7 to Mood.EXCITED) to Mascot.CROWN,
            (14 to Mood.EXCITED) to Mascot.CROWN,
        )
        // The pair is the assertion message, so a failure names its case.
        cases.forEach { (input, mascot) -> assertEquals("$input", mascot, mascotFor(input.first, input.second)) }
    }

    @Test fun periodsAndHeroStates() {
        assertEquals(today - 4, periodStart(MoodPeriod.WEEK, today)) // the Saturday before
        // today is the first day of its month, so five days later the month still starts at today.
        assertEquals(today, periodStart(MoodPeriod.MONTH, today + 5))
        assertEquals(MoodPeriod.WEEK, MoodPeriod.of("week"))
        // Matching is case-sensitive, and anything other than week, null included, falls back to
        // MONTH.
        assertEquals(MoodPeriod.MONTH, MoodPeriod.of("Week"))
        assertEquals(MoodPeriod.MONTH, MoodPeriod.of(null))
        // With the second argument false, the third decides between Failed and Loading.
        assertEquals(MoodHeroState.Failed, moodHeroState(MoodLog.EMPTY, false, true, false, MoodPeriod.WEEK, today))
        assertEquals(MoodHeroState.Loading, moodHeroState(MoodLog.EMPTY, false, false, false, MoodPeriod.WEEK, today))
        // With the second argument true, a log whose only entry is nine days old gives None even
        // though the third argument is true.
        assertEquals(MoodHeroState.None, moodHeroState(log(9 to Mood.SAD), true, true, false, MoodPeriod.WEEK, today))
        // Two HAPPY days before today give the streak of 2 and the CALM mascot. The week from
        // periodStart runs from today-4 through today, five days, two of them logged.
        assertEquals(MoodHeroState.Loaded(2, Mood.HAPPY, 2, 5, Mascot.CALM, true),
            moodHeroState(log(1 to Mood.HAPPY, 2 to Mood.HAPPY), true, false, true, MoodPeriod.WEEK, today))
        // Seven days back is still editable; eight days back, or any day after today, is not.
        assertTrue(MoodWindow.isEditable(today - 7, today))
        assertFalse(MoodWindow.isEditable(today - 8, today) || MoodWindow.isEditable(today + 1, today))
    }

    @Test fun logParsesEveryEnvelopeAndReplacesOnlyItsRange() {
        // The rows mix a timestamp date, an unknown mood, a bare number, a bad date and two
        // entries for 2024-03-18. Only the timestamp row, cut to its date, and the later 03-18
        // entry survive.
        val rows = """[{"date": "2024-03-20T10:00:00Z", "mood": "sad"}, {"date": "2024-03-19", "mood": "angry"}, 7,
            {"date": "bad", "mood": "sad"}, {"date": "2024-03-18", "mood": "happy"}, {"date": "2024-03-18", "mood": "excited"}]"""
        val expected = MoodLog(mapOf("2024-03-20" to Mood.SAD, "2024-03-18" to Mood.EXCITED))
        // The same rows must parse bare, under moods, under data and under data.moods, and each
        // body serves as its own failure message.
        for (body in listOf(rows, """{"moods": $rows}""", """{"data": $rows}""", """{"data": {"moods": $rows}}""")) assertEquals(body, expected, MoodLog.parse(body))
        // An object with none of those keys and non-JSON text both give null rather than an empty
        // log.
        assertNull(MoodLog.parse("{}"))
        assertNull(MoodLog.parse("not json"))
        assertEquals(expected, MoodLog.parse(expected.toJson()))
        val cached = MoodLog(mapOf("2024-03-01" to Mood.SAD, "2024-03-10" to Mood.SAD, "2024-03-11" to Mood.SAD))
        val fetched = MoodLog(mapOf("2024-03-11" to Mood.HAPPY, "2024-03-30" to Mood.HAPPY))
        // replacing drops the cached days inside 03-05..03-20 (03-10 and 03-11) and adds the
        // fetched days inside it (03-11 HAPPY). It ignores the fetched 03-30, and 03-01, outside
        // the range, stays.
        assertEquals(MoodLog(mapOf("2024-03-01" to Mood.SAD, "2024-03-11" to Mood.HAPPY)), cached.replacing("2024-03-05", "2024-03-20", fetched))
        // The action is read from data first. An empty data action falls back to the root one, and
        // a non-empty one other than removed wins over the root and gives SAVED. Unparseable text
        // also gives SAVED.
        assertEquals(MoodChange.REMOVED, MoodChange.from("""{"data": {"action": "removed"}}"""))
        assertEquals(MoodChange.REMOVED, MoodChange.from("""{"data": {"action": ""}, "action": "removed"}"""))
        assertEquals(MoodChange.SAVED, MoodChange.from("""{"data": {"action": "created"}, "action": "removed"}"""))
        assertEquals(MoodChange.SAVED, MoodChange.from("garbage"))
    }

    @Test fun repositoriesSaveToggleAndFlagFailures(): Unit = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        AppHost.forget(ctx, MoodRepository::class.java, MoodHeroRepository::class.java)
        val now = CalendarClock.todayJdn()
        // Waits up to five seconds for the first hero data that passes check. withTimeout throws
        // when time runs out, so the test fails instead of hanging.
        suspend fun until(check: (MoodHeroData) -> Boolean) = withTimeout(5000) { MoodHeroRepository.get(ctx).data.first(check) }
        // The stub closes when use ends. Its seeded data has HAPPY on yesterday, which the
        // assertion after the first refresh reads through the mood repository.
        AppHost().startApi().use { stub ->
            AppHost.saveSession(ctx)
            val moods = MoodRepository.get(ctx)
            val hero = MoodHeroRepository.get(ctx)
            // refresh reports success with true, after which the hero flow settles as loaded, not
            // failed and not offline.
            assertTrue(hero.refresh(now))
            until { it.loaded && !it.failed && !it.offline }
            assertEquals(Mood.HAPPY, moods.data.value.on(now - 1))
            // The same mood again is removed by the server, and so from the cache.
            assertEquals(MoodChange.REMOVED, moods.save(now - 1, Mood.HAPPY))
            assertNull(moods.data.value.on(now - 1))
            assertEquals(MoodChange.SAVED, moods.save(now, Mood.SAD))
            assertEquals(Mood.SAD, moods.data.value.on(now))
            // A save that lands while a refresh's reply is on its way outlives that older reply.
            val asked = CountDownLatch(1)
            val held = CountDownLatch(1)
            // A proxy on a free port forwards each request to the stub with its method, its
            // Authorization header and any PUT body. The cached pool lets the save's PUT run while
            // a GET handler is blocked.
            val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                executor = Executors.newCachedThreadPool()
                createContext("/") { ex ->
                    val c = URL(stub.apiUrl + ex.requestURI).openConnection() as HttpURLConnection
                    c.requestMethod = ex.requestMethod
                    c.setRequestProperty("Authorization", ex.requestHeaders.getFirst("Authorization"))
                    if (ex.requestMethod == "PUT") { c.doOutput = true; c.outputStream.use { ex.requestBody.copyTo(it) } }
                    // The upstream body is read before blocking, so the held reply carries the
                    // server state from before the save.
                    val body = c.inputStream.readBytes()
                    if (ex.requestMethod == "GET") { asked.countDown(); held.await() }
                    ex.sendResponseHeaders(c.responseCode, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                }
                start()
            }
            // The repositories pick up this property for later requests, which routes them through
            // the proxy.
            System.setProperty("lantavo.api.url", "http://127.0.0.1:${slow.address.port}")
            // Runs on IO so this thread can wait on asked and make the save while the refresh is
            // still suspended.
            val refresh = async(Dispatchers.IO) { moods.refresh(now - 1, now) }
            asked.await()
            assertEquals(MoodChange.SAVED, moods.save(now, Mood.EXCITED))
            held.countDown()
            // The refresh still succeeds, but its older reply must not overwrite the EXCITED saved
            // in the meantime.
            assertTrue(refresh.await())
            assertEquals(Mood.EXCITED, moods.data.value.on(now))
            slow.stop(0)
            // With the stub offline a save returns null. The hero refresh fails yet keeps its
            // loaded data, marked offline rather than failed.
            stub.offline()
            assertNull(moods.save(now, Mood.HAPPY))
            assertFalse(hero.refresh(now))
            until { it.loaded && it.offline && !it.failed }
            // Once both caches are emptied, a failed refresh has nothing to show, so the state
            // turns failed instead of offline.
            moods.clear()
            hero.reset()
            assertFalse(hero.refresh(now))
            until { !it.loaded && it.failed && !it.offline }
            stub.online()
        }
    }
}
