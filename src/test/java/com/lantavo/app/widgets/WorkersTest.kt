/*
 * Runs each widget worker directly against AppHost's stub API and checks three outcomes: signed
 * out, where the work is dropped as success; offline, where it returns retry; and online, where it
 * succeeds and, for write workers, enqueues a follow-up sync. Each test first installs a
 * synchronous test WorkManager, forgets the repository singletons and starts the stub. The stub is
 * closed after every test.
 */
package com.lantavo.app.widgets

import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.lantavo.app.host.AppHost
import com.lantavo.app.widgets.calendar.data.CalendarRepository
import com.lantavo.app.widgets.calendar.work.CalendarSyncWorker
import com.lantavo.app.widgets.core.MoodRepository
import com.lantavo.app.widgets.core.ProRepository
import com.lantavo.app.widgets.habits.data.HabitsRepository
import com.lantavo.app.widgets.habits.work.HabitLogWorker
import com.lantavo.app.widgets.habits.work.HabitsSyncWorker
import com.lantavo.app.widgets.mood.data.MoodHeroRepository
import com.lantavo.app.widgets.mood.work.MoodSyncWorker
import com.lantavo.app.widgets.todos.data.TodosRepository
import com.lantavo.app.widgets.todos.work.TodoToggleWorker
import com.lantavo.app.widgets.todos.work.TodosSyncWorker
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository
import com.lantavo.app.widgets.wigiarz.work.CurrencySyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sync and write workers' branches: signed out, offline (retry) and done. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var stub: AppHost

    @Before fun start() {
        // With a SynchronousExecutor, work enqueued by a worker is recorded at once, so queued()
        // can see it right after doWork returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Every repository the workers touch is passed, so no test sees data left by another.
        AppHost.forget(ctx, HabitsRepository::class.java, TodosRepository::class.java, MoodRepository::class.java, MoodHeroRepository::class.java,
            CurrencyRepository::class.java, CalendarRepository::class.java, ProRepository::class.java)
        stub = AppHost().startApi()
    }

    @After fun stop() = stub.close()

    /**
     * Builds a worker of type W and calls doWork directly, bypassing scheduling, so retry comes
     * back as a value instead of being rescheduled.
     */
    private inline fun <reified W : CoroutineWorker> run(input: Data = Data.EMPTY): Result =
        runBlocking { TestListenableWorkerBuilder.from(ctx, W::class.java).setInputData(input).build().doWork() }

    /**
     * This is true once any WorkInfo exists under the unique name; get() blocks on the future.
     */
    private fun queued(name: String) = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().isNotEmpty()

    @Test fun habitLogDropsBadInputRetriesOfflineAndSyncsAfter() {
        val log = workDataOf("id" to "h1", "date" to "2024-03-20", "amount" to 1)
        // With no session, the log is dropped as a success rather than retried.
        assertEquals(Result.success(), run<HabitLogWorker>(log)) // signed out
        AppHost.saveSession(ctx)
        // After sign-in, an amount of 0 and a missing date are both dropped as success, not
        // retried.
        assertEquals(Result.success(), run<HabitLogWorker>(workDataOf("id" to "h1", "date" to "2024-03-20", "amount" to 0)))
        assertEquals(Result.success(), run<HabitLogWorker>(workDataOf("id" to "h1", "amount" to 1)))
        stub.offline()
        // An offline write returns retry and must not enqueue habits-sync, since nothing reached
        // the server.
        assertEquals(Result.retry(), run<HabitLogWorker>(log))
        assertFalse(queued("habits-sync"))
        stub.online()
        // Once the PUT returns 200, the worker enqueues habits-sync to pull the server's view.
        assertEquals(Result.success(), run<HabitLogWorker>(log))
        assertTrue(stub.saw("PUT /widgets/habits/h1/progress -> 200"))
        assertTrue(queued("habits-sync"))
    }

    @Test fun todoToggleRetriesOfflineAndSyncsAfter() {
        // With no id in the input, the toggle finishes as success without a request.
        assertEquals(Result.success(), run<TodoToggleWorker>())
        AppHost.saveSession(ctx)
        stub.offline()
        assertEquals(Result.retry(), run<TodoToggleWorker>(workDataOf("id" to "t1")))
        stub.online()
        assertEquals(Result.success(), run<TodoToggleWorker>(workDataOf("id" to "t1")))
        assertTrue(stub.saw("PATCH /todos/t1 -> 200"))
        assertTrue(queued("todos-sync"))
    }

    @Test fun syncWorkersSucceedSignedOutRetryOfflineAndSucceedOnline() {
        // Only four sync workers are run signed out, and the empty stub log shows that none of
        // them made a request.
        assertEquals(List(4) { Result.success() }, listOf(run<HabitsSyncWorker>(), run<TodosSyncWorker>(), run<MoodSyncWorker>(), run<CurrencySyncWorker>()))
        assertTrue(stub.stubLog.isEmpty()) // signed out, nothing is asked
        AppHost.saveSession(ctx)
        stub.offline()
        assertEquals(List(5) { Result.retry() },
            listOf(run<HabitsSyncWorker>(), run<TodosSyncWorker>(), run<MoodSyncWorker>(), run<CurrencySyncWorker>(), run<CalendarSyncWorker>()))
        stub.online()
        assertEquals(List(5) { Result.success() },
            listOf(run<HabitsSyncWorker>(), run<TodosSyncWorker>(), run<MoodSyncWorker>(), run<CurrencySyncWorker>(), run<CalendarSyncWorker>()))
        assertEquals(4, HabitsRepository.get(ctx).data.value.habits!!.size)
        assertEquals(5, TodosRepository.get(ctx).data.value.todos!!.size)
        assertTrue(CalendarRepository.get(ctx).hasEvents() && CurrencyRepository.get(ctx).hasQuotes())
    }
}
