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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.layout.Alignment
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import com.lantavo.app.R
import com.lantavo.app.widgets.calendar.utils.fitToHeight
import com.lantavo.app.widgets.core.FontText
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.WidgetFrame
import com.lantavo.app.widgets.core.textScale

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

/** Frame padding as a share of the face size. */
private const val PADDING = 0.08f

/** Share of the padded height the text block may fill. */
private const val SPARE_ROOM = 0.94f

/** Line sizes of the square face. */
internal val SQUARE_SIZES = FaceSizes(
    weekday = 0.12f,
    number = 0.40f,
    monthAndYear = 0.11f,
)

/** Line sizes of the strip face. */
internal val STRIP_SIZES = FaceSizes(
    weekday = 0.15f,
    number = 0.46f,
    monthAndYear = 0.14f,
)

/** Line sizes of the tall face, as shares of its fitted size. */
private const val TALL_NUMBER = 0.62f
private const val TALL_WEEKDAY = 0.16f
private const val TALL_YEAR = 0.14f
private const val TALL_MONTH = 0.17f
private const val TALL_YEAR_GAP = 0.10f

/** Line height factor of the day number. */
private const val NUMBER_LINE_HEIGHT = 1.05f

/** Month, weekday and year lines at 1.2 plus the number at its line height. */
private const val TALL_TEXT_HEIGHT = 1.2149999f

/** Scale at which the text block, grown by the text scale, fits the padded height. */
@Composable
private fun fitFor(textHeight: Dp, fixed: Dp, height: Dp, pad: Dp): Float =
    fitToHeight((textHeight * textScale(LocalContext.current) + fixed).value, ((height - pad * 2) * SPARE_ROOM).value)

/** Weekday, day and "month year" on their own centered lines, scaled to fit the height. */
@Composable
internal fun Stacked(face: TodayFace, faceSize: Dp, height: Dp, sizes: FaceSizes) {
    // Example: a 100dp face gets 8dp padding, leaving 84dp of a 100dp height and 78.96dp once
    // SPARE_ROOM is applied.
    val pad = faceSize * PADDING
    // The text block for the square face is 0.696 of the face: (0.12 + 0.11) × 1.2 + 0.40 × 1.05.
    // For the strip face it is 0.831. The fitted scale times the face size gives the base that
    // each line's share multiplies.
    val fittedSize = fitFor(faceSize * sizes.textHeight, 0.dp, height, pad) * faceSize
    WidgetFrame(
        padding = pad,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FontText(
            face.weekday,
            R.font.liana_medium,
            face.weekdayColor,
            fittedSize * sizes.weekday,
            alpha = face.weekdayOpacity,
        )
        FontText(
            face.day,
            R.font.liana_black,
            face.numberColor,
            fittedSize * sizes.number,
            lineHeight = NUMBER_LINE_HEIGHT,
        )
        // Same dimmed alpha as the weekday opacity, so both secondary lines share one ink.
        FontText(
            "${face.month} ${face.year}",
            R.font.liana_medium,
            WidgetColors.fgStrong,
            fittedSize * sizes.monthAndYear,
            alpha = WidgetColors.MUTED_OPACITY,
        )
    }
}

/** Month, day, weekday, a gap and the year, sized by the width and fitted to the height. */
@Composable
internal fun Tall(face: TodayFace, faceSize: Dp, height: Dp) {
    val pad = faceSize * PADDING
    // The year gap goes in as the fixed part, so the text scale never enlarges it. The text block
    // is 1.215 of the face: (0.17 + 0.16 + 0.14) × 1.2 + 0.62 × 1.05.
    val fittedSize = fitFor(faceSize * TALL_TEXT_HEIGHT, faceSize * TALL_YEAR_GAP, height, pad) * faceSize
    WidgetFrame(
        padding = pad,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FontText(
            face.month,
            R.font.liana_medium,
            WidgetColors.fgStrong,
            fittedSize * TALL_MONTH,
            alpha = WidgetColors.MUTED_OPACITY,
        )
        FontText(
            face.day,
            R.font.liana_black,
            face.numberColor,
            fittedSize * TALL_NUMBER,
            lineHeight = NUMBER_LINE_HEIGHT,
        )
        FontText(
            face.weekday,
            R.font.liana_medium,
            face.weekdayColor,
            fittedSize * TALL_WEEKDAY,
            alpha = face.weekdayOpacity,
        )
        Spacer(GlanceModifier.height(fittedSize * TALL_YEAR_GAP))
        // The year uses a lower alpha than the month, so it reads as the faintest line.
        FontText(
            face.year,
            R.font.liana_medium,
            WidgetColors.fgStrong,
            fittedSize * TALL_YEAR,
            alpha = WidgetColors.FAINT_OPACITY,
        )
    }
}
