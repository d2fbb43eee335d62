/*
 * Exercises gesture and input helpers by driving them straight from runBlocking tests: each test
 * builds its inputs, runs one coroutine class or suspend block to completion or to a suspension
 * point, and then checks the values it wrote back. Several tests rely on yield() to let a launched
 * or async child reach its first suspension before the test acts, so the order of yield and the
 * triggering call matters. Lambdas chosen by a variant byte are invoked through the private run
 * helper with the test's own scope as receiver.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GesturesTest {
    @Test
    fun pressScopeWaitsForTheReleaseAndTellsACancel() = runBlocking<Unit> {
        // The wrapper doubles its input, so toPx(3f) gives 3 * 2 = 6.
        val scope = DensityWrapper { it * 2 }
        assertEquals(6f, scope.toPx(3f))
        // awaitIdle is called before each awaitClosed; the test expects awaitClosed to return
        // false after markEnded and true after markCancelled.
        scope.awaitIdle()
        val released = async { scope.awaitClosed() }
        // The yield lets the async child start and suspend inside awaitClosed, so the isCompleted
        // check shows it is really waiting.
        yield()
        assertFalse(released.isCompleted)
        scope.markEnded()
        assertFalse(released.await())
        scope.awaitIdle()
        val cancelled = async { scope.awaitClosed() }
        yield()
        scope.markCancelled()
        assertTrue(cancelled.await())
    }

    @Test
    fun pointerTrackingFollowsAnotherPressedPointerAndStopsOnRelease() = runBlocking<Unit> {
        val flag = Flag()
        val source = Ref().apply { value = PathData(1, 5f, 5f, true) }
        val target = Ref()
        val scope = PointerScope(100, 100)
        val second = PathData(2, 50f, 50f, true)
        // Three events are queued before tracking runs: pointer 1 moves while pressed, then
        // pointer 1 lifts while pointer 2 is pressed, then pointer 2 lifts; tracking is expected
        // to switch to pointer 2 and stop on its release.
        scope.events.send(PointerEvent(listOf(PathData(1, 6f, 6f, true))))
        scope.events.send(PointerEvent(listOf(PathData(1, 6f, 6f, false), second)))
        scope.events.send(PointerEvent(listOf(PathData(2, 50f, 50f, false)), 2))
        ListRefreshCoroutine(flag, source, target).run(scope)
        // Both refs end on the very PathData instance of the second pointer, and the flag is set
        // once tracking finishes.
        assertSame(second, source.value)
        assertSame(second, target.value)
        assertTrue(flag.value)
    }

    @Test
    fun pointerTrackingStopsWhenThePointerLeavesTheBounds() = runBlocking<Unit> {
        val scope = PointerScope(100, 100)
        val outside = PathData(1, 150f, 5f, true)
        // The first event is already outside the 100 by 100 bounds (x is 150), so tracking stops
        // after it and the second event stays in the channel for tryReceive to find.
        scope.events.send(PointerEvent(listOf(outside)))
        scope.events.send(PointerEvent(listOf(PathData(1, 6f, 6f, true))))
        val target = Ref()
        ListRefreshCoroutine(Flag(), Ref().apply { value = outside }, target).run(scope)
        assertSame(outside, target.value)
        assertTrue(scope.events.tryReceive().isSuccess)
    }

    @Test
    fun interactionStateFollowsPressesAndAReleaseIsEmittedAtTheStoredPosition() = runBlocking<Unit> {
        val source = ChannelHolder()
        val pressed = MutableState(false)
        // The collector runs until cancelled at the end; each yield after an emit gives it a turn
        // to update pressed.
        val collector = launch { PollCoroutine(0, source, pressed).run() }
        yield()
        val press = PressEvent(7)
        source.emit(press)
        yield()
        assertEquals(true, pressed.value)
        source.emit(ReleaseEvent(press))
        yield()
        assertEquals(false, pressed.value)
        // Started before the second PollCoroutine so it is already collecting when the release is
        // emitted.
        val release = async { source.events.first { it is ReleaseEvent } }
        yield()
        // Variant 2 gets a state holding PackedValue(42) and is expected to emit a ReleaseEvent
        // whose press position is 42.
        PollCoroutine(2, source, MutableState(PackedValue(42))).run()
        assertEquals(42L, (release.await() as ReleaseEvent).press.position)
        collector.cancel()
    }

    @Test
    fun emitSendsThePressWrappedByVariantAndNothingWithoutASink() = runBlocking<Unit> {
        val sink = ChannelHolder()
        val press = PressEvent(1)
        // take(3) gathers one event from each of variants 1, 2 and 3; variant 0 gets a null sink,
        // and for it the test only checks that it returns Unit.
        val seen = async { sink.events.take(3).toList() }
        yield()
        for (variant in listOf(1, 2, 3, 0)) {
            val holder = Holder(if (variant == 0) null else sink)
            assertEquals(Unit, run(InvokeSuspendLambda(holder, press, null, variant.toByte())))
        }
        val events = seen.await()
        // In loop order, variant 1 wraps the press in a ReleaseEvent, variant 2 sends it unwrapped
        // and variant 3 wraps it in an AlternateReceiverWrapper.
        assertSame(press, (events[0] as ReleaseEvent).press)
        assertSame(press, events[1])
        assertSame(press, (events[2] as AlternateReceiverWrapper).press)
    }

    @Test
    fun phasesCallEnterAndExitWithTheirPositions() = runBlocking<Unit> {
        val calls = ArrayList<String>()
        val runner = object : PhaseRunner {
            override fun enter(state: Holder, id: Int) { calls += "enter $id" }
            override fun exit(state: Holder, id: Int) { calls += "exit $id" }
        }
        // Entries are passed with their indexes: Enter at 0 and 3 calls enter, Exit at 2 calls
        // exit and None at 1 calls nothing.
        val phases = arrayOf(PhaseEnum.Enter, PhaseEnum.None, PhaseEnum.Exit, PhaseEnum.Enter)
        EnumDispatchCoroutine(phases, runner, Holder(null)).run()
        assertEquals(listOf("enter 0", "exit 2", "enter 3"), calls)
    }

    @Test
    fun dispatchForwardsThePlansActionsWithTheSource() = runBlocking<Unit> {
        val source = Source()
        val seen = ArrayList<String>()
        val dispatcher = ActionDispatcher()
        // Only the first two of the three actions are expected to run, matching the count 2 given
        // to Plan, and the first sees the dispatched source.
        dispatcher.plan = Plan(arrayOf(
            Action { assertSame(source, it.source); seen += "a" }, Action { seen += "b" }, Action { seen += "c" }), 2)
        dispatcher.dispatch(source)
        assertEquals(listOf("a", "b"), seen)
        // A dispatcher with no plan set throws NullPointerException on dispatch.
        assertThrows(NullPointerException::class.java) { runBlocking { ActionDispatcher().dispatch(source) } }
    }

    @Test
    fun attachHoldsTheSessionAndANewAttachCancelsThePrevious() = runBlocking<Unit> {
        val attachment = ViewAttachment()
        // Reading coroutineContext before scope is assigned throws, so scope has to be set before
        // any launch on the attachment.
        assertThrows(NullPointerException::class.java) { attachment.coroutineContext }
        attachment.scope = this
        attachment.pending = AtomicReference()
        // The first attach suspends; the second, launched after a yield, is expected to cancel the
        // first and leave a ViewCapture of its own request in pending while staying suspended
        // itself.
        val first = attachment.launch { attachment.attach(ViewRequest()) }
        yield()
        val request = ViewRequest()
        val second = attachment.launch { attachment.attach(request) }
        yield()
        first.join()
        assertTrue(first.isCancelled)
        assertSame(request, (attachment.pending!!.get() as ViewCapture).request)
        assertFalse(second.isCompleted)
        // The second attach never finishes by itself, so it is cancelled to let runBlocking
        // return.
        second.cancel()
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun CoroutineScope.run(task: Any) = (task as suspend CoroutineScope.() -> Any?)(this)
}
