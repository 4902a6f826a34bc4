/*
 * Sends one habit log entry to the server in the background, then asks for a fresh habits sync.
 * enqueue packs the habit id, date and amount into the work input and queues the job to run only
 * when a network is connected. doWork reads that input back, drops invalid input or work with no
 * session, and calls HabitsRepository.sendLog. It retries only when the write comes back as
 * offline.
 */
package com.lantavo.app.widgets.habits.work

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.lantavo.app.network.WriteResult
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.habits.data.HabitsRepository

class HabitLogWorker (context: Context, parameters: WorkerParameters) : CoroutineWorker (context, parameters) {
  override suspend fun doWork (): Result {
    // Missing input, an amount of zero or less, or no signed-in session all end as success. That
    // stops the job without retrying work that can never succeed.
    val id = inputData .getString (ID) ?: return Result .success (); val date = inputData .getString (DATE) ?: return Result .success (); val amount = inputData .getInt (AMOUNT, 0); if (amount <= 0) return Result .success (); if (SessionStore .current (applicationContext) == null) return Result .success ()
    val repository = HabitsRepository .get (applicationContext); val result = repository .sendLog (id, date, amount)
    // Only OFFLINE leads to a retry. Every other write result ends the job as success and starts
    // an immediate sync, which replaces any sync that is already queued.
    return if (result == WriteResult .OFFLINE) { Result .retry () } else { HabitsSyncWorker .syncNow (applicationContext); Result .success () }
  }
  companion object {
    private const val ID = "id"
    private const val DATE = "date"
    private const val AMOUNT = "amount"
    // Each habit has its own unique-work lane, so logs for the same habit run in order
    // while different habits stay independent.
    fun enqueue (context: Context, id: String, date: String, amount: Int) {
      // APPEND_OR_REPLACE adds the new log after any pending work for the same habit. If that
      // earlier work failed or was cancelled, it starts a new chain instead.
      WorkManager .getInstance (context) .enqueueUniqueWork ("habit-log-$id", ExistingWorkPolicy .APPEND_OR_REPLACE, OneTimeWorkRequestBuilder<HabitLogWorker> () .setInputData (workDataOf (ID to id, DATE to date, AMOUNT to amount)) .setConstraints (Constraints .Builder () .setRequiredNetworkType (NetworkType .CONNECTED) .build ()) .build ())
    }
  }
}
