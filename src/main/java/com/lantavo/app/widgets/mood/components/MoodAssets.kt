package com.lantavo.app.widgets.mood.components

import androidx.annotation.DrawableRes
import com.lantavo.app.R
import com.lantavo.app.widgets.core.Mood
import com.lantavo.app.widgets.mood.utils.Mascot

/** The hero backdrop for this mood, or the empty backdrop when none is logged. */
@DrawableRes
fun Mood?.backdrop(): Int = when (this) {
    // A null receiver means no mood is logged.
    null -> R.drawable.mood_hero_backdrop_none
    // Exhaustive over Mood: adding a constant fails to compile until it gets a backdrop.
    Mood.SAD -> R.drawable.mood_hero_backdrop_sad
    Mood.NORMAL -> R.drawable.mood_hero_backdrop_normal
    Mood.HAPPY -> R.drawable.mood_hero_backdrop_happy
    Mood.EXCITED -> R.drawable.mood_hero_backdrop_excited
}

/** The mascot drawable for this illustration. */
@DrawableRes
fun Mascot.drawable(): Int = when (this) {
    // Exhaustive over Mascot, so every new illustration needs a drawable here.
    Mascot.SLEEP -> R.drawable.mascot_sleep
    Mascot.TIRED -> R.drawable.mascot_tired
    Mascot.CALM -> R.drawable.mascot_calm
    Mascot.HAPPY -> R.drawable.mascot_happy
    Mascot.EXCITED -> R.drawable.mascot_excited
    Mascot.CROWN -> R.drawable.mascot_crown
}
