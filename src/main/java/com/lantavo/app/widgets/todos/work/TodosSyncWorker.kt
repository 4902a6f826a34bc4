package com.lantavo.app.widgets.todos.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.Widgets
import com.lantavo.app.widgets.todos.TodoWidgets
import com.lantavo.app.widgets.todos.data.TodosRepository

/**
 * Re-reads the todos from the API and repaints every installed todo widget,
 * off the UI thread.
 */
class TodosSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // Signed out: there is nothing to refresh.
        if (SessionStore.current(applicationContext) == null) {
            return Result.success()
        }

        // The result is kept, not returned yet, so the session check and the repaint still run on
        // a failed refresh.
        val refreshed = TodosRepository
            .get(applicationContext)
            .refresh()

        // Signed out while the refresh was running: hand over to the session
        // handler instead of repainting the widgets with the old account's todos.
        if (SessionStore.current(applicationContext) == null) {
            Widgets.onSessionChanged(applicationContext)
            return Result.success()
        }

        TodoWidgets.updateAll(applicationContext)

        // A failed refresh still repaints the widgets above, and WorkManager then retries the
        // sync.
        return if (refreshed) Result.success() else Result.retry()
    }

    companion object {
        /**
         * All syncs share this one name. KEEP leaves a pending sync in place, while REPLACE
         * cancels it.
         */
        private const val UNIQUE = "todos-sync"

        // Keeps an already queued or running sync instead of starting another.
        fun sync(context: Context) = enqueue(context, ExistingWorkPolicy.KEEP)

        // Replaces any queued or running sync.
        fun syncNow(context: Context) = enqueue(context, ExistingWorkPolicy.REPLACE)

        /**
         * Unlike the toggle, no network constraint is set, so the sync can start while offline.
         */
        private fun enqueue(context: Context, policy: ExistingWorkPolicy) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE,
                policy,
                OneTimeWorkRequestBuilder<TodosSyncWorker>().build(),
            )
        }

    }
}
