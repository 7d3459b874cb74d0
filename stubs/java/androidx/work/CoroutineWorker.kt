/*
 * Stand-in for WorkManager's CoroutineWorker and WorkerParameters (androidx.work is not served by
 * a reachable registry): the work manager stand-in (unnamed/Work.kt) creates the worker with
 * (Context, WorkerParameters) and runs doWork as a coroutine off the main thread.
 */
package androidx.work

import android.content.Context

import unnamed.qi

class WorkerParameters

abstract class CoroutineWorker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract suspend fun doWork(): qi
}
