package com.lantavo.app.widgets.core

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.lantavo.app.widgets.Widgets

import java.util.concurrent.TimeUnit

/**
 * Runs [Widgets.onDayChanged] at the next midnight in [CalendarClock.TIME_ZONE], then arms itself
 * for the midnight after while any widget that follows the day is still placed.
 */
class DayChangeWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        Widgets.onDayChanged(applicationContext)
        // This run still holds UNIQUE, so the next one is appended to run after it.
        if (Widgets.anyPlaced(applicationContext)) enqueue(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
        return Result.success()
    }

    companion object {
        private const val UNIQUE = "widgets-day-change"

        /** Arms the midnight run; KEEP leaves one already waiting in place. */
        fun schedule(context: Context) = enqueue(context, ExistingWorkPolicy.KEEP)

        private fun enqueue(context: Context, policy: ExistingWorkPolicy) {
            // The delay is taken when enqueued, so the run lands on the coming midnight.
            val delay = CalendarClock.nextDayStart() - System.currentTimeMillis()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE,
                policy,
                OneTimeWorkRequestBuilder<DayChangeWorker>()
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .build(),
            )
        }
    }
}
