package com.lantavo.app.widgets.mood.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.Widgets
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.mood.data.MoodHeroRepository

/**
 * Re-reads the mood log up to today from the API and repaints the widgets that show moods.
 */
class MoodSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // Signed out: there is nothing to refresh.
        if (SessionStore.current(applicationContext) == null) {
            return Result.success()
        }

        // Kept, not returned yet, so the session check and the repaint still run on a failed
        // refresh, which the hero then shows as failed or offline.
        val refreshed = MoodHeroRepository
            .get(applicationContext)
            .refresh(CalendarClock.todayJdn())

        // Signed out while the refresh was running: hand over to the session handler instead of
        // repainting with the old account's moods.
        if (SessionStore.current(applicationContext) == null) {
            Widgets.onSessionChanged(applicationContext)
            return Result.success()
        }

        Widgets.onMoodsChanged(applicationContext)

        return if (refreshed) Result.success() else Result.retry()
    }

    companion object {
        private const val UNIQUE = "mood-sync"

        /**
         * REPLACE cancels a queued or running sync and starts this one. No network constraint is
         * set, so an offline sync fails at once and the widget can show it.
         */
        fun syncNow(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<MoodSyncWorker>().build(),
            )
        }
    }
}
