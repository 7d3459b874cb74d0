/*
 * Stand-in for WorkManager's CoroutineWorker, its Result and WorkerParameters (androidx.work is not
 * served by a reachable registry): the work manager stand-in (WorkManager.kt) creates the worker
 * with (Context, WorkerParameters) and runs doWork as a coroutine off the main thread.
 */
package androidx.work

import android.content.Context

class WorkerParameters

abstract class CoroutineWorker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract suspend fun doWork(): Result

    /** A run's outcome: retry after the backoff, or success with its output. */
    abstract class Result {
        class Retry : Result()
        class Success(val outputData: Data) : Result()
    }
}
