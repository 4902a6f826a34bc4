/*
 * Refreshes Pro status, the habit list and the calendars used by heatmap widgets, then redraws the
 * habit widgets. It does nothing when no one is signed in. sync and syncNow both queue the same
 * single named job, differing only in how they treat one that is already queued.
 */
package com.lantavo.app.widgets.habits.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.Widgets
import com.lantavo.app.widgets.core.ProRepository
import com.lantavo.app.widgets.habits.HabitWidgets
import com.lantavo.app.widgets.habits.data.HabitsRepository

class HabitsSyncWorker (context: Context, parameters: WorkerParameters) : CoroutineWorker (context, parameters) {
  override suspend fun doWork (): Result {
    if (SessionStore .current (applicationContext) == null) return Result .success ()
    // Pro status is refreshed before the habits.
    ProRepository .get (applicationContext) .refresh ()
    // Calendars are fetched only for the habit ids that heatmap widgets show. Only the list
    // refresh decides whether the job retries.
    val repository = HabitsRepository .get (applicationContext); val refreshed = repository .refresh (); val heatmapIds = HabitWidgets .heatmapHabitIds (applicationContext); repository .refreshCalendars (heatmapIds)
    // The session is checked again after the network calls, because it may have ended while they
    // ran. In that case the widgets are reset for the session change instead of being redrawn with
    // habits.
    if (SessionStore .current (applicationContext) == null) { Widgets .onSessionChanged (applicationContext); return Result .success () }
    HabitWidgets .updateAll (applicationContext); return if (refreshed) Result .success () else Result .retry ()
  }
  companion object {
    private const val UNIQUE = "habits-sync"
    /**
     * KEEP leaves a queued or running sync in place, so repeated calls collapse into one.
     */
    fun sync (context: Context) { enqueue (context, ExistingWorkPolicy .KEEP) }
    /**
     * REPLACE cancels any pending sync and queues a fresh one, so data written just before the
     * call is included.
     */
    fun syncNow (context: Context) { enqueue (context, ExistingWorkPolicy .REPLACE) }

    private fun enqueue (context: Context, policy: ExistingWorkPolicy) {
      WorkManager .getInstance (context) .enqueueUniqueWork (UNIQUE, policy, OneTimeWorkRequestBuilder<HabitsSyncWorker> () .build ())
    }
  }
}
