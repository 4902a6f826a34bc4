package com.lantavo.app.widgets.calendar.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.Widgets
import com.lantavo.app.widgets.calendar.data.CalendarRepository
import com.lantavo.app.widgets.core.CalendarClock
import com.lantavo.app.widgets.core.JalaliMonth
import com.lantavo.app.widgets.core.MoodRepository
import java.util.concurrent.TimeUnit

/**
 * Periodic calendar sync.
 *
 * The calendar events refresh once a day, plus once right away when none are
 * stored yet. A refresh that fails is retried.
 *
 * For a signed-in user it also refreshes the moods from the start of the previous
 * month through today, then updates the mood widgets.
 */
class CalendarSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    /**
     * The result depends only on the calendar refresh, so a failed mood refresh never causes a
     * retry.
     */
    override suspend fun doWork(): Result {
        val calendarsSynced = CalendarRepository.get(applicationContext).refreshEvents()

        if (SessionStore.current(applicationContext) != null) {
            val today = CalendarClock.todayJdn()
            val moods = MoodRepository.get(applicationContext)
            // Mood range runs from the first day of the previous month through today. For example,
            // a day in the fifth month gives day 1 of the fourth month.
            moods.refresh(JalaliMonth.containing(today).shifted(-1).firstDay, today)
        }

        // Moods may have changed, so refresh any mood widgets too.
        Widgets.onMoodsChanged(applicationContext)
        // Mood widgets are updated before this, even when a calendar failure leads to a retry.
        return if (calendarsSynced) Result.success() else Result.retry()
    }

    companion object {
        private const val DAILY = "calendar-sync-daily"
        private const val NOW = "calendar-sync-now"
        /**
         * Both the daily and the immediate request wait for a network connection.
         */
        private val online = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Schedules the daily sync, and an immediate one if no events are stored yet. */
        fun schedule(context: Context) {
            // KEEP leaves an existing daily schedule alone, so calling schedule again does not
            // push the next run back.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                DAILY,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<CalendarSyncWorker>(1, TimeUnit.DAYS)
                    .setConstraints(online)
                    .build(),
            )
            // First fetch shouldn't wait a day.
            if (!CalendarRepository.get(context).hasEvents()) syncNow(context)
        }

        fun syncNow(context: Context) {
            // REPLACE keeps at most one immediate sync queued; a newer call takes the place of a
            // pending one.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<CalendarSyncWorker>()
                    .setConstraints(online)
                    .build(),
            )
        }

        /** Stops the daily sync. */
        fun cancel(context: Context) {
            // Only the daily work is cancelled; an immediate sync already queued under NOW still
            // runs.
            WorkManager.getInstance(context).cancelUniqueWork(DAILY)
        }
    }
}
