/*
 * Refreshes sounds and loads pictures and odd in one background job. Each step runs inside
 * runCatching, so a failure in one does not skip the others. The collected failures then decide
 * whether the job succeeds, fails or retries. The companion constraints require a connected
 * network.
 */
package org.belreza.weckruf

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.WorkerParameters
import java.io.IOException

class RefillWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val app = applicationContext as WeckrufApp
        val results = listOf(
            runCatching { app.sounds.refresh() },
            runCatching { app.pictures.loadAll() },
            runCatching { app.odd.loadAll() }
        )
        val failures = results.mapNotNull { it.exceptionOrNull() }
        return when {
            failures.isEmpty() -> Result.success()
            // A single non-IO failure ends the work for good, even when other failures are
            // IOExceptions.
            failures.any { it !is IOException } -> Result.failure()
            // runAttemptCount starts at 0, so IO-only failures are retried on attempts 0 to 7 and
            // the ninth attempt fails.
            runAttemptCount < 8 -> Result.retry()
            else -> Result.failure()
        }
    }

    companion object {

        @JvmField
        val constraints: Constraints = Constraints(
            requiredNetworkType = NetworkType.CONNECTED
        )
    }
}
