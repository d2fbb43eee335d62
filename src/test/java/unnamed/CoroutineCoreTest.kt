/*
 * Runs RingBanCoroutine with kind 0 through ArrayUtils.launch on a single-thread dispatcher and a
 * scope carrying a CoroutineExceptionHandler. Its source is a flow that suspends 20 ms, then
 * either emits 1 or throws. Because the delay forces a real suspension, the test shows where the
 * block resumes. On success the value reaches the collector and the Runnable records the
 * dispatcher thread's name. On failure the handler gets the IOException and the Runnable does not
 * run.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The base under a state machine that suspends: RingBanCoroutine kind 0, launched as RingService launches. */
class CoroutineCoreTest {
    /**
     * The thread is named so the Runnable can show which thread it ran on.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "core-test") }.asCoroutineDispatcher()
    private val seen = ArrayList<Any?>()
    private val hooks = ArrayList<String>()

    private fun launch(fail: Boolean, handler: CoroutineExceptionHandler) = runBlocking {
        val source = FlowSource(flow {
            delay(20)
            if (fail) throw IOException("lost")
            emit(1)
        })
        // substringBefore(" @") drops the coroutine suffix that kotlinx debug mode adds to thread
        // names.
        val block = RingBanCoroutine(source, FlowCollector<Any?> { seen += it }, Runnable { hooks += Thread.currentThread().name.substringBefore(" @") }, null, 0)
        // runBlocking waits on join, so the asserts run only after the job has finished either
        // way.
        ArrayUtils.launch(CoroutineScope(dispatcher + handler), null, null, block, 3).job.join()
    }

    @Test
    fun resumesOnItsDispatcherAndFinishes() {
        // Any exception that reaches the handler fails the test.
        launch(false, CoroutineExceptionHandler { _, e -> throw AssertionError(e) })
        assertEquals(listOf<Any?>(1), seen)
        assertEquals(listOf("core-test"), hooks)
    }

    @Test
    fun aFailedResumeEndsTheJobWithItsException() {
        val errors = ArrayList<Throwable>()
        launch(true, CoroutineExceptionHandler { _, e -> errors += e })
        // Exactly one error, the one thrown by the flow.
        assertTrue(errors.single() is IOException)
        assertTrue(hooks.isEmpty())
    }
}
