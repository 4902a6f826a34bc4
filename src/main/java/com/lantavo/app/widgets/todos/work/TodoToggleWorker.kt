package com.lantavo.app.widgets.todos.work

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
import com.lantavo.app.widgets.todos.data.TodosRepository

/**
 * Sends one todo as completed to the API and retries while offline.
 * The network constraint means it only runs with a connection.
 */
class TodoToggleWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // A request without an id ends as success, so it is dropped instead of retried forever.
        val id = inputData.getString(ID) ?: return Result.success()

        // Signed out: there is nothing to send.
        if (SessionStore.current(applicationContext) == null) return Result.success()

        val repository = TodosRepository.get(applicationContext)
        // Only OFFLINE leads to a retry; any other write result counts as done and goes on to the
        // sync.
        if (repository.sendCompleted(id, true) == WriteResult.OFFLINE) {
            return Result.retry()
        }

        // Re-read so the list shows what the server actually holds.
        TodosSyncWorker.syncNow(applicationContext)
        return Result.success()
    }

    companion object {
        /**
         * The same key is written in enqueue and read in doWork.
         */
        private const val ID = "id"

        fun enqueue(context: Context, id: String) {
            // A later tap replaces an unsent earlier one rather than queueing
            // behind it.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "todo-done-$id",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<TodoToggleWorker>()
                    .setInputData(workDataOf(ID to id))
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .build(),
            )
        }
    }
}
