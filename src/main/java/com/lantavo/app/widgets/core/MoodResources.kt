package com.lantavo.app.widgets.core

import com.lantavo.app.R

/** User-facing label for the mood. */
val Mood.label: Int
    get() = when (this) {
        // Each when here names every Mood and has no else, so a new Mood value stops compilation
        // until it gets a label, image, ring and tileRing resource.
        Mood.SAD -> R.string.mood_sad
        Mood.NORMAL -> R.string.mood_normal
        Mood.HAPPY -> R.string.mood_happy
        Mood.EXCITED -> R.string.mood_excited
    }

/** Image drawn for the mood. */
val Mood.image: Int
    get() = when (this) {
        Mood.SAD -> R.drawable.mood_sad
        Mood.NORMAL -> R.drawable.mood_normal
        Mood.HAPPY -> R.drawable.mood_happy
        Mood.EXCITED -> R.drawable.mood_excited
    }

/** Widget cell outline for a day logged with the mood. */
val Mood.ring: Int
    get() = when (this) {
        Mood.SAD -> R.drawable.widget_mood_ring_sad
        Mood.NORMAL -> R.drawable.widget_mood_ring_normal
        Mood.HAPPY -> R.drawable.widget_mood_ring_happy
        Mood.EXCITED -> R.drawable.widget_mood_ring_excited
    }

/** Tile cell drawable for a day logged with the mood. */
val Mood.tileRing: Int
    get() = when (this) {
        Mood.SAD -> R.drawable.widget_mood_tile_sad
        Mood.NORMAL -> R.drawable.widget_mood_tile_normal
        Mood.HAPPY -> R.drawable.widget_mood_tile_happy
        Mood.EXCITED -> R.drawable.widget_mood_tile_excited
    }
