/*
 * Drives TaggedSuspendLambda, where the byte passed last picks which body runs on the captured
 * object. The second run overload builds a lambda from a tag and a captured value and hands it to
 * the first, which invokes it with the test's scope as receiver. Most tags are checked through the
 * side effect or return value of their captured object, and session tags through what they leave
 * in a queue while suspended.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaggedSuspendLambdaComposeTest {
    @Suppress("UNCHECKED_CAST")
    private suspend fun CoroutineScope.run(task: Any) = (task as suspend CoroutineScope.() -> Any?)(this)

    private suspend fun CoroutineScope.run(tag: Int, captured: Any?) = run(TaggedSuspendLambda(captured, null, tag.toByte()))

    @Test
    fun singleCallTagsRunTheirCall() = runBlocking<Unit> {
        val state = TimePickerState(9)
        // Tag 0 sets the state's selection to 1 and its minute to 30.
        run(0, im(state, true, 30))
        assertEquals(1, state.selection)
        assertEquals(30, state.minute)
        val seen = ArrayList<Any?>()
        // Tag 3 collects the flow, so onEach adds 1 and 2 to seen.
        run(3, t60(flowOf(1, 2).onEach { seen += it }))
        val job = launch { awaitCancellation() }
        run(4, x80(job))
        assertTrue(job.isCancelled && job.isCompleted)
        run(5, gk0 { seen += "gk0" })
        run(11, a9(FloatTarget { seen += it }))
        run(13, ju { seen += "ju" })
        run(15, ua0 { seen += "ua0" })
        run(17, b62 { seen += "b62" })
        // Tag 11 calls the target with 0f; the list also shows the order in which the tags ran.
        assertEquals(listOf(1, 2, "gk0", 0f, "ju", "ua0", "b62"), seen)
        assertEquals(42, run(12, tn { 42 }))
        assertEquals(7, run(9, px0 { 7 }))
        var calls = 0
        // Of the false and true forms, only one runs the block, so calls ends at 1.
        run(TaggedSuspendLambda(false, { calls++ }, null))
        run(TaggedSuspendLambda(true, { calls++ }, null))
        assertEquals(1, calls)
        val hovered = f71(3)
        // Tag 8 sets index to -1.
        run(8, hovered)
        assertEquals(-1, hovered.index)
    }

    @Test
    fun sessionTagsWaitInTheQueueUntilCancelled() = runBlocking<Unit> {
        val queue = SessionQueue()
        val owner = cv(queue)
        val first = launch { run(2, owner) }
        val second = launch { run(16, f22(queue)) }
        // The yield lets both sessions register in the queue and suspend; cancelling them must
        // leave the queue empty.
        yield()
        assertEquals(owner, (queue.a[0] as mk).i)
        assertTrue(queue.a[1] is y60)
        first.cancel()
        second.cancel()
        first.join()
        second.join()
        assertTrue(queue.a.isEmpty())
    }

    @Test
    fun springTagAnimatesTheStateToZero() = runBlocking<Unit> {
        val state = AnimationState(100f)
        run(6, zh0(state))
        // Tag 6 returns only once the state has reached 0f.
        assertEquals(0f, state.value)
    }

    @Test
    fun frameLoopRunsFramesUntilCancelledAndNeedsAClock() = runBlocking<Unit> {
        val clock = FrameTicker()
        // The clock is put into the launch context; after 200 ms more than one frame has run, and
        // without a clock in the context the same lambda throws IllegalStateException.
        val loop = launch(clock) { run(TaggedSuspendLambda(2, null)) }
        delay(200)
        loop.cancel()
        loop.join()
        assertTrue(clock.frames > 1)
        assertThrows(IllegalStateException::class.java) { runBlocking { run(TaggedSuspendLambda(2, null)) } }
    }
}
