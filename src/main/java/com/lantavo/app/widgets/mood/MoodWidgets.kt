package com.lantavo.app.widgets.mood

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.core.WidgetFamily
import com.lantavo.app.widgets.mood.data.MoodHeroRepository
import com.lantavo.app.widgets.mood.variants.MoodHeroWidget
import com.lantavo.app.widgets.mood.work.MoodSyncWorker

/**
 * The mood family's connection to the app.
 *
 * Every placed mood widget is updated together. On a new day the widgets are redrawn and, when any
 * is placed, the sync worker is run once to fetch the new day's mood.
 */
object MoodWidgets : WidgetFamily() {

    /**
     * A getter, so each read builds new widget instances.
     */
    override val widgets: List<GlanceAppWidget>
        get() = listOf(
            MoodHeroWidget(),
        )

    /** This capability follows the date. */
    override val followsTheDay: Boolean = true

    override suspend fun onSessionChanged(context: Context) {
        // Sign out: forget the previous account's mood.
        // Sign in: fetch the new account's mood immediately.
        if (SessionStore.current(context) == null) {
            // Reset before updateAll, so the redraw shows no data from the signed-out account.
            MoodHeroRepository.get(context).reset()
        } else {
            MoodSyncWorker.syncNow(context)
        }
        // Runs in both branches, after the reset or the sync request.
        updateAll(context)
    }

    override suspend fun onDayChanged(context: Context) {
        // A new day: the placed widgets are redrawn.
        updateAll(context)

        // Sync the new day's mood, but only when a widget is actually placed.
        if (anyPlaced(context)) MoodSyncWorker.syncNow(context)
    }
}
