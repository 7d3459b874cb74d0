/*
 * Runs a Dart background job in a headless engine as a coroutine worker, and schedules or cancels
 * that worker. `schedule` enqueues a periodic request and, when `expedite` is set, a one-shot
 * request; both use the same constraints. `doWork` calls `runDart` on the main dispatcher under
 * a nine-minute timeout. `runDart` registers handlers on three channels, starts the entrypoint and
 * suspends until Dart sends "done" or the coroutine is cancelled. The resulting string then picks
 * the worker's return value.
 */
package com.synelor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkRequestCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Runs the Dart `backgroundSync` entrypoint in a headless engine and maps its outcome
 * to a work result.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * The channel handlers are registered before the entrypoint starts on the last line. The only
     * ways back out are `finish` from the "done" call or cancellation.
     */
    private suspend fun runDart(): String = suspendCancellableCoroutine { cont ->
        val engine = FlutterEngine(applicationContext)
        val mainHandler = Handler(Looper.getMainLooper())
        var finished = false

        // Resumes at most once and destroys the engine on the main thread.
        fun finish(result: String) {
            // The `finished` flag makes a second call do nothing, such as "done" arriving after
            // cancellation. Without it the engine could be destroyed twice or the continuation
            // resumed twice.
            if (finished) return
            finished = true
            mainHandler.post { engine.destroy() }
            // After cancellation the continuation is no longer active, so only the engine teardown
            // happens.
            if (cont.isActive) cont.resume(result)
        }

        val messenger: BinaryMessenger = engine.dartExecutor.binaryMessenger

        // "done" sends its reply first and then finishes with the call's string argument. A
        // missing or non-string argument becomes "success". For example, "done" with "retry" makes
        // `doWork` return `Result.Retry()`.
        MethodChannel(messenger, "com.synelor.app/background").setMethodCallHandler { call, result ->
            when (call.method) {
                "done" -> { result.success(null); finish((call.arguments as? String) ?: "success") }
                else -> result.notImplemented()
            }
        }
        // Job calls from the background entrypoint: queries are answered, the rest are no-ops.
        MethodChannel(messenger, "com.synelor.app/jobs").setMethodCallHandler { call, result ->
            when (call.method) {
                "update" -> result.success(null)
                "stop" -> result.success(null)
                "scheduleSync" -> result.success(null)
                "cancelSync" -> result.success(null)
                "isCharging" -> result.success(true)
                "network" -> result.success(networkKind(applicationContext))
                else -> result.notImplemented()
            }
        }
        // Reminder calls from the background entrypoint are served by ReminderAlarms.
        MethodChannel(messenger, "com.synelor.app/reminders").setMethodCallHandler { call, result ->
            when (call.method) {
                "notificationsEnabled" -> result.success(ReminderAlarms.INSTANCE.notificationsEnabled(applicationContext))
                "syncReminders" -> {
                    // If either argument is missing, the reply is the "invalid_reminders" error
                    // and `ReminderAlarms` is not called.
                    val organizationId: String? = call.argument("organizationId")
                    val reminders: List<Map<String, Any?>>? = call.argument("reminders")
                    if (organizationId == null || reminders == null) {
                        result.error("invalid_reminders", "Reminder list is unavailable", null)
                    } else {
                        ReminderAlarms.INSTANCE.sync(applicationContext, organizationId, reminders)
                        result.success(null)
                    }
                }
                "exactAlarmsAllowed" -> result.success(ReminderAlarms.INSTANCE.exactAlarmsAllowed(applicationContext))
                else -> result.notImplemented()
            }
        }

        // Cancellation, including the `doWork` timeout, finishes with "retry", and that still
        // posts the engine teardown.
        cont.invokeOnCancellation { finish("retry") }

        engine.dartExecutor.executeDartEntrypoint("backgroundSync")
    }

    override suspend fun doWork(): Result {
        // 9 * 60 * 1000 = 540000 ms. A timeout yields null, which is then treated like "retry".
        val outcome = withTimeoutOrNull(9 * 60 * 1000L) {
            // The engine is created and its channels are served on the main thread.
            withContext(Dispatchers.Main) { runDart() }
        }
        // Any outcome other than "retry", including "success" or any other string Dart sends,
        // gives `Result.Success(Data.EMPTY)`.
        return if ((outcome ?: "retry") == "retry") Result.Retry() else Result.Success(Data.EMPTY)
    }

    companion object {
        private const val PERIODIC = "beez-sync"
        private const val SOON = "beez-sync-soon"

        private fun constraints() =
            Constraints(NetworkRequestCompat(null), 2, false, false, false, false, -1L, -1L, emptySet())

        fun schedule(context: Context, expedite: Boolean) {
            val wm = WorkManager.getInstance(context)
            val periodic = PeriodicWorkRequest.Builder(SyncWorker::class.java)
            // 15-minute interval with the flex clamped into its allowed range.
            periodic.workSpec.intervalDuration = 900000L
            // The flex is clamped between 300000 and 900000. A value of 900000 is already in
            // range, so the flex stays 900000 ms.
            periodic.workSpec.flexDuration = 900000L.coerceIn(300000L, 900000L)
            periodic.workSpec.constraints = constraints()
            val request = periodic.setBackoffDelay(1L, TimeUnit.MINUTES).build()
            WorkContinuation(wm, PERIODIC, 2, Collections.singletonList(request)).enqueue()
            if (expedite) {
                val once = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                once.workSpec.constraints = constraints()
                // This is a 20000 ms value checked against `Long.MAX_VALUE` minus the current
                // time. If the check fails, nothing is enqueued and an IllegalArgumentException is
                // thrown with the overflow message.
                once.workSpec.initialDelay = 20000L
                if (Long.MAX_VALUE - System.currentTimeMillis() > once.workSpec.initialDelay) {
                    WorkContinuation(wm, SOON, 2, listOf(once.setBackoffDelay(30L, TimeUnit.SECONDS).build())).enqueue()
                    return
                }
                throw IllegalArgumentException("The given initial delay is too large and will cause an overflow!")
            }
        }

        /**
         * Both names are cancelled whether or not an expedited request was ever scheduled.
         */
        fun cancel(context: Context) {
            val wm = WorkManager.getInstance(context)
            wm.cancelUniqueWork(PERIODIC)
            wm.cancelUniqueWork(SOON)
        }

        /**
         * Answers the "network" query on the jobs channel. No active network, or no INTERNET
         * capability, gives "none". NOT_METERED gives "unmetered", and anything else gives
         * "metered".
         */
        fun networkKind(context: Context): String {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                ?: return "none"
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return "none"
            return if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                "unmetered" else "metered"
        }
    }
}
