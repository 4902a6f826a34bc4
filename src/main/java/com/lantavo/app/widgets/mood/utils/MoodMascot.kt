package com.lantavo.app.widgets.mood.utils

import com.lantavo.app.widgets.core.Mood

// Index of the highest mascot, CROWN.
private const val HIGHEST = 5

// Index of the lowest mascot that is awake, TIRED.
private const val LOWEST_AWAKE = 1

fun mascotFor(streak: Int, top: Mood?): Mascot {
	// Asleep without a streak.
	if (streak < 1) {
		return Mascot.SLEEP
	}
	val base = when {
		streak >= 14 -> Mascot.CROWN.ordinal
		streak >= 7 -> Mascot.EXCITED.ordinal
		streak >= 3 -> Mascot.HAPPY.ordinal
		else -> Mascot.CALM.ordinal
	}
	// A sad period lowers the mascot a step, an excited one raises it.
	val shift = when (top) {
		Mood.SAD -> -1
		Mood.EXCITED -> +1
		else -> 0
	}
	// A streak of 14 with an excited period gives 6, kept at CROWN.
	return Mascot.entries[(base + shift).coerceIn(LOWEST_AWAKE, HIGHEST)]
}
