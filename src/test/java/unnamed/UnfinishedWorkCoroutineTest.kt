/*
 * Checks that UnfinishedWorkCoroutine, run on the main dispatcher under Robolectric, stays pending
 * until exactly 60,000 ms of main-looper time have passed, then yields true and leaves one error
 * log carrying the given cause.
 */
package unnamed

import android.os.Looper
import android.util.Log
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UnfinishedWorkCoroutineTest {
    @Test
    fun logsWaitsItsBackOffAndReportsTrue() {
        val cause = IllegalStateException("database closed")
        val retry = CoroutineScope(Dispatchers.Main).async { UnfinishedWorkCoroutine(cause, 2).run() }
        val looper = shadowOf(Looper.getMainLooper())
        // One millisecond short of the wait, the coroutine must still be suspended; 59,999 plus
        // the next 1 makes 60,000.
        looper.idleFor(Duration.ofMillis(59_999))
        assertFalse(retry.isCompleted)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(retry.isCompleted)
        assertTrue(runBlocking { retry.await() })
        // single() fails if the tag logged zero entries or more than one.
        val log = ShadowLog.getLogsForTag(LogTagNames.tag).single()
        assertEquals(Log.ERROR, log.type)
        assertSame(cause, log.throwable)
    }
}
