package com.lantavo.app.widgets.calendar

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.lantavo.app.widgets.calendar.data.CalendarData
import com.lantavo.app.widgets.calendar.data.CalendarRepository
import com.lantavo.app.widgets.core.MoodRepository
import com.lantavo.app.widgets.core.SignedInWidget
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Base class for the Calendar widgets. A [SignedInWidget] that loads the
 * calendar events and the mood log and hands both to [Calendar].
 */
abstract class CalendarWidget : SignedInWidget<CalendarSources>() {

    /**
     * load() is called on both repositories before their flows are wrapped.
     */
    override suspend fun data(context: Context): StateFlow<CalendarSources> {
        val eventsRepository = CalendarRepository.get(context).apply { load() }
        val moodsRepository = MoodRepository.get(context).apply { load() }
        // The outer flow holds one fixed CalendarSources; later changes reach the layout only
        // through the inner events and moods flows.
        return MutableStateFlow(CalendarSources(eventsRepository.events, moodsRepository.data))
    }

    @Composable
    override fun Content(data: CalendarSources) {
        // Each inner flow is collected separately, so a change in either rebuilds CalendarData.
        val events by data.events.collectAsState()
        val moods by data.moods.collectAsState()
        Calendar(CalendarData(events, moods))
    }

    /** The calendar variant's layout. */
    @Composable
    abstract fun Calendar(data: CalendarData)
}
