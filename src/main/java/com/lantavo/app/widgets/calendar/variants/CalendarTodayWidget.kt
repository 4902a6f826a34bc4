package com.lantavo.app.widgets.calendar.variants

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.min
import androidx.glance.LocalSize

import com.lantavo.app.widgets.calendar.CalendarWidget
import com.lantavo.app.widgets.calendar.components.calendarNames
import com.lantavo.app.widgets.calendar.data.CalendarData
import com.lantavo.app.widgets.calendar.utils.TodayShape
import com.lantavo.app.widgets.calendar.utils.dayMarks
import com.lantavo.app.widgets.calendar.utils.todayShape
import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.Jalaali
import com.lantavo.app.widgets.core.toPersian

/**
 * "امروز" widget: today's weekday, day number, month and year, laid out to fit the
 * widget's shape.
 */
class CalendarTodayWidget : CalendarWidget() {

    override val screen = AppScreen.CALENDAR

    @Composable
    override fun Calendar(data: CalendarData) {
        val size = LocalSize.current

        // One day number feeds weekday, date and holiday lookup, so all three describe the same
        // day.
        val jdn = CalendarClock.todayJdn()
        val date = Jalaali.fromJdn(jdn)
        val names = calendarNames()

        val face = TodayFace(
            weekday = names.weekday(jdn),
            day = date.day.toPersian(),
            month = names.month(date.month),
            year = date.year.toPersian(),
            isHoliday = dayMarks(jdn, data.events.on(jdn)).isHoliday,
        )

        // The square face takes the shorter side so it fits both ways. The strip face is sized by
        // height so extra width never grows the text. The tall face is sized by width.
        when (todayShape(size.width.value, size.height.value)) {
            TodayShape.SQUARE -> Stacked(
                face, min(size.width, size.height), size.height, SQUARE_SIZES,
            )
            TodayShape.STRIP -> Stacked(
                face, size.height, size.height, STRIP_SIZES,
            )
            TodayShape.TALL -> Tall(face, size.width, size.height)
        }
    }
}
