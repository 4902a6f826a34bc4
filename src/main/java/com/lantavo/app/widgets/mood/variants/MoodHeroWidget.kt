package com.lantavo.app.widgets.mood.variants

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.LocalSize
import androidx.glance.unit.ColorProvider

import com.lantavo.app.R
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.Mood
import com.lantavo.app.widgets.core.WidgetColors
import com.lantavo.app.widgets.core.toPersian
import com.lantavo.app.widgets.mood.MoodPeriodState
import com.lantavo.app.widgets.mood.MoodWidget
import com.lantavo.app.widgets.mood.components.HeroCard
import com.lantavo.app.widgets.mood.components.HeroCardContent
import com.lantavo.app.widgets.mood.components.HeroFailed
import com.lantavo.app.widgets.mood.components.HeroLoading
import com.lantavo.app.widgets.mood.components.MoodNames
import com.lantavo.app.widgets.mood.components.backdrop
import com.lantavo.app.widgets.mood.components.moodNames
import com.lantavo.app.widgets.mood.data.MoodHeroData
import com.lantavo.app.widgets.mood.utils.Mascot
import com.lantavo.app.widgets.mood.utils.MoodHeroState
import com.lantavo.app.widgets.mood.utils.isWide
import com.lantavo.app.widgets.mood.utils.moodHeroScale
import com.lantavo.app.widgets.mood.utils.moodHeroState

/**
 * The mood hero: the logging streak over the period's most frequent mood, with a mascot that
 * grows with the streak. The period (week or month) is each placed widget's own choice.
 */
class MoodHeroWidget : MoodWidget() {

    @Composable
    override fun Content(data: MoodHeroData) {
        val size = LocalSize.current
        val names = moodNames()
        val scale = moodHeroScale(size.width.value, size.height.value)
        val wide = isWide(size.width.value)
        val state = moodHeroState(
            log = data.log,
            loaded = data.loaded,
            failed = data.failed,
            offline = data.offline,
            period = MoodPeriodState.currentPeriod(),
            today = CalendarClock.todayJdn(),
        )

        when (state) {
            MoodHeroState.Loading -> HeroLoading(scale)
            // The failure surface is sized by the shorter side; its retry reruns the sync.
            MoodHeroState.Failed -> HeroFailed(Dp(minOf(size.width.value, size.height.value)), names)
            MoodHeroState.None -> HeroCard(noneCard(names), size.width, wide, scale)
            is MoodHeroState.Loaded -> HeroCard(loadedCard(state, names, wide), size.width, wide, scale)
        }
    }
}

/** Nothing logged and no streak: a sleeping mascot and a call to log today's mood. */
private fun noneCard(names: MoodNames) = HeroCardContent(
    backdrop = (null as Mood?).backdrop(),
    label = names.streakLabel,
    labelColor = WidgetColors.fgStrong,
    labelOpacity = WidgetColors.MUTED_OPACITY,
    number = 0.toPersian(),
    sub = names.noneTitle,
    pill = names.noneAction,
    pillIsAction = true,
    mascot = Mascot.SLEEP,
)

/**
 * The streak over the top mood's backdrop and headline. The pill counts the logged days of the
 * period, or says the numbers may be stale when the last sync failed.
 */
private fun loadedCard(state: MoodHeroState.Loaded, names: MoodNames, wide: Boolean) = HeroCardContent(
    backdrop = state.top.backdrop(),
    label = names.streakLabel,
    labelColor = state.top?.let { ColorProvider(it.color) } ?: WidgetColors.fgStrong,
    labelOpacity = if (state.top != null) 1f else WidgetColors.MUTED_OPACITY,
    number = state.streak.toPersian(),
    // A streak carried over from before the period has no top mood yet.
    sub = state.top?.let { names.headline(it) } ?: names.noneTitle,
    pill = if (state.offline) names.offline else names.logged(state.logged, state.total, wide),
    pillIsAction = false,
    mascot = state.mascot,
)

/** The mood's accent colour, used for the streak label. */
private val Mood.color: Int
    get() = when (this) {
        Mood.SAD -> R.color.widget_mood_sad
        Mood.NORMAL -> R.color.widget_mood_normal
        Mood.HAPPY -> R.color.widget_mood_happy
        Mood.EXCITED -> R.color.widget_mood_excited
    }
