package com.lantavo.app.widgets.mood.components

import android.content.res.Resources
import com.lantavo.app.R
import com.lantavo.app.widgets.core.Mood
import com.lantavo.app.widgets.core.toPersian
import androidx.compose.runtime.Composable
import androidx.glance.LocalContext

/**
 * The mood copy the widget draws, read from [resources].
 */
class MoodNames(
    private val resources: Resources,
) {
    /**
     * All strings are resolved once at construction, so a new Resources needs a new instance.
     */
    val streakLabel: String = resources.getString(R.string.mood_streak_label)
    val noneTitle: String = resources.getString(R.string.mood_none_title)
    val noneAction: String = resources.getString(R.string.mood_none_action)
    val failedTitle: String = resources.getString(R.string.mood_failed_title)
    val failedBody: String = resources.getString(R.string.mood_failed_body)
    /** The retry button's label. */
    val retry: String = resources.getString(R.string.mood_retry)
    /** The message shown when there is no network. */
    val offline: String = resources.getString(R.string.mood_offline)

    /**
     * Exhaustive over Mood, so a new mood needs its own headline string.
     */
    fun headline(mood: Mood): String = resources.getString(
        when (mood) {
            Mood.SAD -> R.string.mood_hero_sad
            Mood.NORMAL -> R.string.mood_hero_normal
            Mood.HAPPY -> R.string.mood_hero_happy
            Mood.EXCITED -> R.string.mood_hero_excited
        }
    )

    /**
     * How many of [total] days have a mood logged, in Persian digits.
     *
     * A [wide] widget uses the long form of the sentence, a narrow one the short form.
     */
    fun logged(days: Int, total: Int, wide: Boolean): String {
        // Both formats take two arguments in this order: days, then total.
        val res = if (wide) R.string.mood_logged_of_long else R.string.mood_logged_of_short
        // For 3 of 7, both numbers are converted by toPersian before formatting.
        return resources.getString(res, days.toPersian(), total.toPersian())
    }
}

/**
 * The mood vocabulary, read from the local context's resources, for use from inside the widget tree.
 */
@Composable
fun moodNames(): MoodNames {
    // Built anew on each composition, reading every string again.
    return MoodNames(LocalContext.current.resources)
}
