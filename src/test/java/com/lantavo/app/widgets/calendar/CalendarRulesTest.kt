/*
 * Checks the calendar widget's date arithmetic and event handling. Jalaali converts between
 * Jalali, Gregorian and Julian Day Numbers, IranianHijri maps JDNs to Hijri dates from a bounded
 * table, and CalendarClock turns epoch millis into Tehran days and minutes. Parsed CalendarEvents
 * are bucketed per day and feed dayMarks. Layout helpers pick a card shape and scale, and
 * CalendarRepository is checked for keeping and caching fetched events.
 */
package com.lantavo.app.widgets.calendar

import com.lantavo.app.host.AppHost
import com.lantavo.app.widgets.calendar.data.CalendarRepository
import com.lantavo.app.widgets.calendar.utils.CalendarEvent
import com.lantavo.app.widgets.calendar.utils.CalendarEvents
import com.lantavo.app.widgets.calendar.utils.DayMarks
import com.lantavo.app.widgets.calendar.utils.HijriDate
import com.lantavo.app.widgets.calendar.utils.IranianHijri
import com.lantavo.app.widgets.calendar.utils.TodayShape
import com.lantavo.app.widgets.calendar.utils.dayMarks
import com.lantavo.app.widgets.calendar.utils.fitToHeight
import com.lantavo.app.widgets.calendar.utils.todayShape
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.GregorianDate
import com.lantavo.app.widgets.core.Jalaali
import com.lantavo.app.widgets.core.JalaliDate
import com.lantavo.app.widgets.core.JalaliMonth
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
class CalendarRulesTest {
    /**
     * This JDN of 2024-03-20, which is 1403-01-01, anchors most dates in this class.
     */
    private val nowruz1403 = Jalaali.gregorianToJdn(2024, 3, 20)

    @Test fun jalaaliKnownDatesLeapYearsAndWeekdays() {
        assertEquals(2460390, nowruz1403)
        assertEquals(nowruz1403, Jalaali.toJdn(JalaliDate(1403, 1, 1)))
        // The eve of Nowruz is 1402-12-29 because 1402 is not leap; in leap 1403 and 1399, Esfand
        // reaches day 30.
        assertEquals(JalaliDate(1402, 12, 29), Jalaali.fromJdn(nowruz1403 - 1))
        assertEquals(JalaliDate(1403, 12, 30), Jalaali.fromJdn(Jalaali.gregorianToJdn(2025, 3, 20)))
        assertEquals(JalaliDate(1399, 12, 30), Jalaali.fromJdn(Jalaali.gregorianToJdn(2021, 3, 20)))
        assertEquals(JalaliDate(1403, 6, 31), Jalaali.fromJdn(Jalaali.gregorianToJdn(2024, 9, 21)))
        assertEquals(JalaliDate(1403, 7, 1), Jalaali.fromJdn(Jalaali.gregorianToJdn(2024, 9, 22)))
        assertEquals(listOf(1399, 1403, 1408, 1412), (1398..1413).filter(Jalaali::isLeapYear))
        assertEquals(listOf(31, 30, 29, 30), listOf(6 to 1403, 7 to 1403, 12 to 1402, 12 to 1403).map { Jalaali.monthLength(it.second, it.first) })
        // Weekdays count from Saturday as 0, so the Wednesday Nowruz gives 4 and Saturday
        // 2021-03-20 gives 0.
        assertEquals(4, Jalaali.weekdayFromSaturday(nowruz1403)) // a Wednesday
        assertEquals(0, Jalaali.weekdayFromSaturday(Jalaali.gregorianToJdn(2021, 3, 20)))
        // Over twelve years, every JDN survives both round trips, Jalali and Gregorian.
        for (jdn in Jalaali.gregorianToJdn(2019, 1, 1)..Jalaali.gregorianToJdn(2031, 1, 1)) {
            assertEquals(jdn, Jalaali.toJdn(Jalaali.fromJdn(jdn)))
            val g = Jalaali.gregorianFromJdn(jdn)
            assertEquals(jdn, Jalaali.gregorianToJdn(g.year, g.month, g.day))
        }
        // Twenty days before Nowruz lands on 29 February, which covers the Gregorian leap day.
        assertEquals(GregorianDate(2024, 2, 29), Jalaali.gregorianFromJdn(nowruz1403 - 20))
        // shifted carries across years: Esfand 1402 + 1 is Farvardin 1403, and Ordibehesht 1403 −
        // 2 is Esfand 1402.
        assertEquals(JalaliMonth(1403, 1), JalaliMonth(1402, 12).shifted(1))
        assertEquals(JalaliMonth(1402, 12), JalaliMonth(1403, 2).shifted(-2))
        assertEquals(nowruz1403 - 1, JalaliMonth(1402, 12).lastDay)
    }

    /**
     * The table starts at 2023-07-19 = 1/1/1445. Day +30 is 1/2, so month 1 has 30 days, and day
     * +354 is 1/1/1446, so 1445 has 354 days. The last covered day is +1417; the days on either
     * side of the table give null.
     */
    @Test fun iranianHijriWalksItsTableAndNothingOutside() {
        val first = Jalaali.gregorianToJdn(2023, 7, 19)
        assertNull(IranianHijri.fromJdn(first - 1))
        assertEquals(HijriDate(1445, 1, 1), IranianHijri.fromJdn(first))
        assertEquals(HijriDate(1445, 2, 1), IranianHijri.fromJdn(first + 30))
        assertEquals(HijriDate(1445, 9, 1), IranianHijri.fromJdn(Jalaali.gregorianToJdn(2024, 3, 11)))
        assertEquals(HijriDate(1446, 1, 1), IranianHijri.fromJdn(first + 354))
        assertEquals(HijriDate(1448, 12, 29), IranianHijri.fromJdn(first + 1417))
        assertNull(IranianHijri.fromJdn(first + 1418))
    }

    @Test fun clockFollowsTehranMidnight() {
        val tehranMidnight = 1710880200000L // 2024-03-19T20:30:00Z = 2024-03-20 00:00 in Tehran
        assertEquals(nowruz1403, CalendarClock.todayJdn(tehranMidnight))
        assertEquals(nowruz1403 - 1, CalendarClock.todayJdn(tehranMidnight - 1))
        // nextDayStart is strictly later: at midnight it returns the next midnight, and one ms
        // earlier it returns that same midnight.
        assertEquals(tehranMidnight + 86_400_000L, CalendarClock.nextDayStart(tehranMidnight))
        assertEquals(tehranMidnight, CalendarClock.nextDayStart(tehranMidnight - 1))
        // 825 minutes is 13:45, and millisAt(jdn, 1, 30) is midnight plus 90 minutes.
        assertEquals(825, CalendarClock.minuteOfDay(tehranMidnight + 825 * 60_000L))
        assertEquals(tehranMidnight + 90 * 60_000L, CalendarClock.millisAt(nowruz1403, 1, 30))
    }

    /**
     * Titles are trimmed. A blank title, month 13 and the bare number 5 are skipped, and a blank
     * icon reads as null.
     */
    private val events = CalendarEvents.parse("""{
        "shamsiEvents": [{"title": " Nowruz ", "month": 1, "day": 1, "isHoliday": true}, {"title": " ", "month": 1, "day": 1},
                         {"title": "bad", "month": 13, "day": 1}, 5, {"title": "Day 3", "month": 1, "day": 3}],
        "gregorianEvents": [{"title": "G", "month": 3, "day": 20, "isHoliday": true, "icon": null}, {"title": "G2", "month": 3, "day": 21, "icon": "*"}],
        "hijriEvents": [{"title": "H", "month": 9, "day": 10, "icon": " "}, {"title": "H2", "month": 9, "day": 11, "isHoliday": true, "icon": "m"}]}""")

    @Test fun eventsParseSkipsBadRowsAndLandOnTheirOwnCalendars() {
        assertEquals(listOf("Nowruz", "Day 3"), events.shamsi.map { it.title })
        assertEquals(CalendarEvent("G", 3, 20, true, null), events.gregorian[0])
        assertNull(events.hijri[0].icon)
        // A non-object document parses to EMPTY, and a list field holding an object gives an empty
        // list.
        assertEquals(CalendarEvents.EMPTY, CalendarEvents.parse("[1]"))
        assertEquals(emptyList<CalendarEvent>(), CalendarEvents.parse("""{"shamsiEvents": {}}""").shamsi)
        val day = events.on(nowruz1403) // 1403-01-01 = 2024-03-20 = 10 Ramadan 1445
        assertEquals(listOf("Nowruz", "G", "H"), listOf(day.shamsi, day.gregorian, day.hijri).flatten().map { it.title })
        assertEquals(listOf("Nowruz", "G", "H"), day.all.map { it.title })
        // On the day after Nowruz, holiday H2 sorts ahead of the non-holiday G2 even though the
        // calendars are in a different order.
        assertEquals(listOf("H2", "G2"), events.on(nowruz1403 + 1).all.map { it.title }) // holidays first
        // The third argument caps the count: four results take the three Nowruz events and H2,
        // which leaves out G2.
        assertEquals(listOf(nowruz1403 to "Nowruz", nowruz1403 to "G", nowruz1403 to "H", nowruz1403 + 1 to "H2"),
            events.upcoming(nowruz1403, 5, 4).map { it.first to it.second.title })
        // Starting at Nowruz + 2, only "Day 3" falls in range; G2 is on the day before and is
        // excluded.
        assertEquals(listOf("Day 3"), events.upcoming(nowruz1403 + 2, 3, 9).map { it.second.title })
    }

    @Test fun dayMarksHolidaysAndEventDots() {
        assertEquals(DayMarks(true, true, true, 1), dayMarks(nowruz1403, events.on(nowruz1403)))
        // A Hijri holiday marks the day; a Gregorian one with an icon only shows a dot.
        assertEquals(DayMarks(true, true, true, 0), dayMarks(nowruz1403 + 1, events.on(nowruz1403 + 1)))
        val gregorianOnly = events.copy(shamsi = emptyList(), hijri = emptyList())
        // With only Gregorian events, even a Gregorian holiday leaves every mark false.
        assertEquals(DayMarks(false, false, false, 0), dayMarks(nowruz1403, gregorianOnly.on(nowruz1403)))
        assertEquals(DayMarks(true, false, false, 0), dayMarks(nowruz1403 + 9, events.on(nowruz1403 + 9))) // a plain Friday
    }

    @Test fun todayShapeAndFit() {
        // The width-to-height ratio switches at 1.5: 150×100 is STRIP and 149×100 is SQUARE. A
        // zero width falls back to SQUARE.
        assertEquals(TodayShape.STRIP, todayShape(150f, 100f))
        assertEquals(TodayShape.TALL, todayShape(100f, 150f))
        assertEquals(TodayShape.SQUARE, todayShape(149f, 100f))
        assertEquals(TodayShape.SQUARE, todayShape(0f, 100f))
        // The scale is the second value over the first, capped at 1: 100/200 = 0.5 and 100/50 → 1.
        // Zero over zero gives 1, and 0/10 gives 0.
        assertEquals(0.5f, fitToHeight(200f, 100f))
        assertEquals(1f, fitToHeight(50f, 100f))
        assertEquals(1f, fitToHeight(0f, 0f))
        assertEquals(0f, fitToHeight(10f, 0f))
    }

    @Test fun repositoryKeepsGoodEventsWhenAFetchFails() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        AppHost.forget(ctx, CalendarRepository::class.java)
        AppHost().startApi().use { stub ->
            AppHost.saveSession(ctx)
            val repo = CalendarRepository.get(ctx)
            assertFalse(repo.hasEvents())
            // refreshEvents reports success, and the events fetched from the stub include Hijri
            // rows.
            assertTrue(repo.refreshEvents())
            assertTrue(repo.hasEvents())
            val fetched = repo.events.value
            assertTrue(fetched.shamsi.any { it.title == "نوروز" } && fetched.hijri.isNotEmpty())
            stub.offline()
            // A failed fetch returns false and keeps the previously fetched events unchanged.
            assertFalse(repo.refreshEvents())
            assertEquals(fetched, repo.events.value)
            stub.online()
        }
        // A new process reads the cached file.
        AppHost.forget(ctx, CalendarRepository::class.java)
        CalendarRepository.get(ctx).load()
        assertTrue(CalendarRepository.get(ctx).events.value.shamsi.isNotEmpty())
    }
}
