package com.lantavo.app.widgets.habits.utils

import com.lantavo.app.widgets.core.Jalaali
import com.lantavo.app.widgets.core.isoDate

/**
 * The shape of the heatmap: how many week-columns fit the card, and which JDN each of
 * the 7 rows of that column stands for. The last column is the current week.
 */
object HabitHeatmap {

    /** The fewest columns the grid shows. */
    const val MIN_WEEKS = 4

    /** The most columns the grid shows. */
    const val MAX_WEEKS = 26

    /** Week rows — Saturday first, the way the app numbers a week. */
    const val DAYS = 7

    /**
     * How many whole columns fit in [width] dp, each [cell] wide with [gap] between —
     * clamped to [MIN_WEEKS]..[MAX_WEEKS].
     */
    fun weeksThatFit(width: Float, cell: Float, gap: Float): Int =
        ((width + gap) / (cell + gap)).toInt().coerceIn(MIN_WEEKS, MAX_WEEKS)

    /**
     * The whole layout, made in one place: how many columns the card gets and the exact
     * size each cell is drawn at.
     *
     * [width] and [height] are the card's interior, [wanted] the cell size asked for;
     * [gap] is the same in both directions, and the 7 rows share the height.
     *
     * The week count comes from [wanted], capped so the cells fit the height. The drawn
     * cell then fills each column's width, but never outgrows the height, and is at
     * least 1.
     */
    fun fit(width: Float, height: Float, gap: Float, wanted: Float): HeatFit {
        // The 7 rows share the height with 6 gaps between them. For example, a height of 146 and a
        // gap of 4 give 150 / 7 − 4 ≈ 17.4 per row.
        val byHeight = ((height + gap) / DAYS - gap).coerceAtLeast(1f)
        // Columns are counted at a size the height can hold, so a large wanted size cannot thin
        // the grid below what the rows allow.
        val weeks = weeksThatFit(width, minOf(wanted, byHeight), gap)
        // The drawn cell stretches to fill each column's width, but it stays within the row
        // height.
        val cell = minOf((width + gap) / weeks - gap, byHeight).coerceAtLeast(1f)
        return HeatFit(weeks, cell)
    }

    /**
     * [weeks] columns ending at the current week. Today's cell reads [Habit.today]; any
     * other day reads the calendar first, then the habit's own history.
     */
    fun grid(
        habit: Habit,
        calendar: Map<String, HabitDay>,
        today: Int,
        weeks: Int,
    ): List<List<HeatCell>> {
        // This steps back to the Saturday of today's week, so the last column is the current week.
        val currentWeekStart = today - Jalaali.weekdayFromSaturday(today)
        // History is keyed by its first 10 characters, so it matches the isoDate keys used below.
        val history = habit.history.associateBy { it.date.take(10) }
        // The first column starts weeks − 1 whole weeks before the current one.
        val firstWeekStart = currentWeekStart - (weeks - 1) * DAYS

        return (0 until weeks).map { week ->
            (0 until DAYS).map { row ->
                val jdn = firstWeekStart + week * DAYS + row
                val day = when {
                    // For today, neither the calendar nor the history is consulted, even when they
                    // hold an entry.
                    jdn == today -> habit.today
                    else -> calendar[isoDate(jdn)] ?: history[isoDate(jdn)]
                }
                HeatCell(level(habit, day, jdn, today), jdn == today)
            }
        }
    }

    private fun level(habit: Habit, day: HabitDay?, jdn: Int, currentJdn: Int): HeatLevel {
        // Future days are FUTURE whatever data they carry.
        if (jdn > currentJdn) return HeatLevel.FUTURE
        val value = day?.value ?: 0
        return when {
            // isDone wins even below the goal. With a goal of 0, even an empty past day counts as
            // DONE. Past the goal counts only for AT_LEAST habits.
            day?.isDone == true || habit.meetsGoal(value) -> HeatLevel.DONE
            value > 0 -> HeatLevel.PART
            else -> HeatLevel.NONE
        }
    }
}
