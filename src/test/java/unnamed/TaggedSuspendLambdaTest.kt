/*
 * Checks two tags of TaggedSuspendLambda that act on WorkManager pieces: tag 1 runs a
 * CoroutineWorker's doWork, and tag 18 switches the RescheduleReceiver component through the
 * package manager. CountingWorker counts doWork calls, yielding first so each call must pass a
 * suspension point before it counts.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.impl.background.systemalarm.RescheduleReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaggedSuspendLambdaTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    class CountingWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
        // Incremented only after the yield, so a count of 1 shows doWork resumed and finished.
        var runs = 0

        override suspend fun doWork(): Result {
            yield()
            runs++
            return Result.success()
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun tag1RunsTheWorkersDoWork() = runBlocking {
        val worker = CountingWorker(context, WorkerParameters(0))
        (TaggedSuspendLambda(worker, null, 1) as suspend CoroutineScope.() -> Any?)(this)
        assertEquals(1, worker.runs)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun tag18EnablesAndDisablesTheRescheduleReceiver() = runBlocking {
        // With a Context as its captured value, tag 18 is cast to a suspend function of one
        // Boolean.
        val setEnabled = TaggedSuspendLambda(context, null, 18) as suspend (Boolean) -> Unit
        val component = ComponentName(context, RescheduleReceiver::class.java)
        setEnabled(true)
        // true sets the component's enabled setting to ENABLED and false to DISABLED, as read back
        // from the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(component))
        setEnabled(false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(component))
    }
}
