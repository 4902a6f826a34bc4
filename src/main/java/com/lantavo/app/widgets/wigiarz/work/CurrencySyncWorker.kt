package com.lantavo.app.widgets.wigiarz.work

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
import com.lantavo.app.widgets.core.ProRepository
import com.lantavo.app.widgets.wigiarz.WigiArzWidgets
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository

import java.util.concurrent.TimeUnit

/**
 * Refreshes Wigi Arz quotes in the background. One run fetches the codes of every placed widget
 * and then updates all of them.
 */
class CurrencySyncWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // Nothing to refresh without a signed-in session.
        if (SessionStore.current(applicationContext) == null) return Result.success()

        // Pick up Free/Pro changes before the widgets repaint.
        ProRepository.get(applicationContext).refresh()

        val repository = CurrencyRepository.get(applicationContext)
        val codes = WigiArzWidgets.singleCodes(applicationContext)
        val ok = repository.refresh(codes)
        // Widgets are repainted whether or not the refresh succeeded, so a failed fetch still
        // reaches the screen before the retry.
        WigiArzWidgets.updateAll(applicationContext)
        // A failed refresh asks WorkManager to retry with backoff instead of waiting for the next
        // period.
        return if (ok) Result.success() else Result.retry()
    }

    companion object {
        private const val PERIODIC = "currencies-sync"
        private const val NOW = "currencies-sync-now"

        // The period handed to WorkManager; actual runs may come later than this.
        private const val EVERY_MINUTES = 30L

        /**
         * Both the periodic and the one-off requests wait for a network connection before running.
         */
        private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Keeps background refresh running. */
        fun schedule(context: Context) {
            // KEEP leaves an already scheduled periodic run untouched, so calling this again does
            // not restart its interval.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<CurrencySyncWorker>(EVERY_MINUTES, TimeUnit.MINUTES)
                    .setConstraints(online)
                    .build(),
            )
            // Fetch at once when nothing is cached yet.
            if (!CurrencyRepository.get(context).hasQuotes()) syncNow(context)
        }

        /** Refresh right this moment rather than at the next scheduled run. */
        fun syncNow(context: Context) {
            // REPLACE drops a still-pending one-off run and queues this one, so at most one
            // immediate sync waits at a time.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<CurrencySyncWorker>().setConstraints(online).build(),
            )
        }

        /** Cancels the periodic refresh when no Wigi Arz widget is placed, per [WigiArzWidgets.anyPlaced]. */
        fun cancelWhenUnused(context: Context) {
            Widgets.launch(context) {
                if (!WigiArzWidgets.anyPlaced(it)) {
                    cancel(it)
                }
            }
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        }
    }
}
