/*
 * Checks RingBanCoroutine, whose last byte argument picks the body it runs on its other arguments.
 * A test either runs a template to completion through run, which applies a 5 second timeout inside
 * a fresh coroutineScope, or starts it with ArrayUtils.launch and inspects the returned job. Work
 * sent to Dispatchers.Main only happens when idle advances the Robolectric main looper, so each
 * check follows an idle call. TestLifecycle lets the lifecycle test push events by hand and see
 * which observers remain registered.
 */
package unnamed

import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingBanCoroutineTest {
    /**
     * Sets currentState to each event's target state before notifying, and loops over a copy of
     * the observer list so an observer may remove itself during its callback.
     */
    private class TestLifecycle : Lifecycle(), LifecycleOwner {
        val observers = ArrayList<LifecycleEventObserver>()
        override var currentState = State.INITIALIZED
        /**
         * Returning this makes the lifecycle its own owner.
         */
        override val lifecycle get() = this
        override fun addObserver(observer: LifecycleObserver) { observers += observer as LifecycleEventObserver }
        override fun removeObserver(observer: LifecycleObserver) { observers -= observer as LifecycleEventObserver }
        fun handle(vararg events: Event) = events.forEach { event ->
            currentState = event.targetState
            observers.toList().forEach { it.onStateChanged(this, event) }
        }
    }

    private val main = CoroutineScope(Dispatchers.Main)

    /**
     * Runs pending main-looper tasks and moves the shadow clock on by millis, so delayed tasks due
     * within that span also run.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Only the scope and the template vary; the other launch arguments are null, null and 3, and
     * only the returned job is used.
     */
    private fun start(scope: CoroutineScope, template: RingBanCoroutine) = ArrayUtils.launch(scope, null, null, template, 3).job

    @Suppress("UNCHECKED_CAST")
    private suspend fun run(template: RingBanCoroutine): Any? =
        withTimeout(5000) { coroutineScope { (template as suspend CoroutineScope.() -> Any?)(this) } }

    /**
     * Returns the lambda typed as Any so it can be handed to RingBanCoroutine as an untyped block.
     */
    private fun block(body: suspend CoroutineScope.() -> Any?): Any = body

    @Test
    fun collectingKindsCollectThenRunTheHookOrKeepCollecting() = runBlocking {
        // Kinds 0 and 8 both collect 1 and 2 and then run the hook once; the hook adds seen.size,
        // so hooks equal to 2 shows it ran after both items.
        for (kind in listOf(0, 8)) {
            val seen = ArrayList<Any?>()
            var hooks = 0
            run(RingBanCoroutine(FlowSource(flowOf(1, 2)), FlowCollector<Any?> { seen += it }, Runnable { hooks += seen.size }, null, kind.toByte()))
            assertEquals(listOf<Any?>(1, 2), seen)
            assertEquals(2, hooks)
        }
        val upstream = MutableSharedFlow<Any?>()
        val lists = ArrayList<List<Any?>>()
        val job = start(this, RingBanCoroutine(FlowSource(upstream), ItemHandler { lists += it.toList() }, null))
        // Waiting for a subscriber first matters because a MutableSharedFlow with no subscribers
        // and no replay drops emitted values.
        upstream.subscriptionCount.first { it > 0 }
        upstream.emit("press")
        upstream.emit("release")
        withTimeout(1000) { while (lists.size < 2) yield() }
        // The handler sees a growing list, one item after "press" and both after "release", and
        // the job stays active because a shared flow never completes.
        assertEquals(listOf(listOf("press"), listOf("press", "release")), lists)
        assertTrue(job.isActive)
        job.cancel()
    }

    @Test
    fun lockedScrollIsActiveWhileItsDeltasReachTheReceiver() = runBlocking {
        val state = InteractionState()
        val owner = object : ActionScope {}
        val got = ArrayList<Any?>()
        // The host asserts on every delta that the state is active and the mutex is held, so a
        // delta delivered outside the lock fails the test.
        val host = ActionHost { got += it; assertTrue(state.active.getValue() == true && state.mutex.isLocked) }
        val deltas = Channel<Any?>(Channel.UNLIMITED).apply { trySend(1f); trySend(2f); close() }
        val drag = RingBanCoroutine(ActionRunner(deltas), host, null, 20.toByte())
        // Kind 5 wraps kind 21, which wraps the kind 20 drag reading the closed channel;
        // afterwards the state must be inactive and the mutex unlocked again.
        run(RingBanCoroutine(state, owner, RingBanCoroutine(host, drag, null, 21.toByte()), null, 5.toByte()))
        assertEquals(listOf<Any?>(1f, 2f), got)
        assertSame(owner, host.scope)
        assertEquals(false, state.active.getValue())
        assertFalse(state.mutex.isLocked)

        // jam yields before throwing, so the failure arrives after the kind 5 body has suspended;
        // the state must still end inactive.
        val jam: suspend (Any?) -> Any? = { yield(); throw IOException("jam") }
        val failure = runCatching { run(RingBanCoroutine(state, owner, jam, null, 5.toByte())) }
        assertTrue(failure.exceptionOrNull() is IOException)
        assertEquals(false, state.active.getValue())
    }

    @Test
    fun lifecycleEffectCollectsWhileStartedAndEndsOnDestroy() {
        val lifecycle = TestLifecycle()
        val flow = MutableStateFlow<Any?>(1)
        val state = ObservableState(null)
        // Kind 23 around the inner lifecycle template copies flow values into state only while the
        // lifecycle is started.
        val job = start(main, RingBanCoroutine(RingBanCoroutine(lifecycle, EffectBlock(flow), null), state, null, 23.toByte()))
        idle()
        // Before ON_START nothing is collected, so state stays null.
        assertNull(state.getValue())
        lifecycle.handle(Event.ON_CREATE, Event.ON_START)
        idle()
        assertEquals(1, state.getValue())
        flow.value = 2
        idle()
        assertEquals(2, state.getValue())
        lifecycle.handle(Event.ON_STOP)
        // After ON_STOP the new value 3 is not copied and state keeps 2.
        flow.value = 3
        idle()
        assertEquals(2, state.getValue())
        lifecycle.handle(Event.ON_DESTROY)
        idle()
        // ON_DESTROY ends the job normally rather than by cancellation, and every observer has
        // been removed.
        assertTrue(job.isCompleted && !job.isCancelled)
        assertTrue(lifecycle.observers.isEmpty())

        // With a lifecycle already destroyed, the job completes at once without leaving an
        // observer behind.
        val destroyed = TestLifecycle().apply { handle(Event.ON_CREATE, Event.ON_DESTROY) }
        val done = start(main, RingBanCoroutine(RingBanCoroutine(destroyed, EffectBlock(flow), null), state, null, 23.toByte()))
        idle()
        assertTrue(done.isCompleted && destroyed.observers.isEmpty())
    }

    @Test
    fun snapshotSignalsAdvanceOncePerChangeAndTheFlowFollows() = runBlocking {
        val source = SnapshotSource(1)
        val driver = MotionDriver(0)
        // Kind 22 copies source.value into the driver; waiting for 1 confirms the initial value
        // arrived before the change.
        val follow = start(this, RingBanCoroutine(source, driver, null, 22.toByte()))
        withTimeout(1000) { while (driver.value != 1) delay(5) }
        val before = SnapshotManager.applied.value
        source.value = 5
        // With the pending flag set, kind 9 reads two signals from the channel yet applied rises
        // by only one and the flag is cleared, after which the follower sees 5.
        SnapshotFlags.pending.set(true)
        val signals = Channel<Any?>(Channel.UNLIMITED).apply { trySend(Unit); trySend(Unit); close() }
        run(RingBanCoroutine(signals, null, 9.toByte()))
        assertEquals(before + 1, SnapshotManager.applied.value)
        assertFalse(SnapshotFlags.pending.get())
        withTimeout(1000) { while (driver.value != 5) delay(5) }
        follow.cancel()
    }

    @Test
    fun futureAndDeferredKindsSettleWithTheBlocksOutcome() = runBlocking {
        val ok = CompleterRef()
        val okFuture = ok.future!!
        run(RingBanCoroutine(block { delay(1); 5 }, ok, null, 10.toByte()))
        // Kind 10 completes the future with the block's result and clears the ref's future.
        assertEquals(5, okFuture.delegate.get())
        assertNull(ok.future)
        val failed = CompleterRef()
        val failedFuture = failed.future!!
        run(RingBanCoroutine(block { throw IOException("down") }, failed, null, 10.toByte()))
        // A thrown IOException completes the future exceptionally without cancelling it, while a
        // CancellationException cancels it, marks the ref cancelled and clears its future.
        assertTrue(failedFuture.delegate.isCompletedExceptionally && !failedFuture.delegate.isCancelled)
        val cancelled = CompleterRef()
        val cancelledFuture = cancelled.future!!
        run(RingBanCoroutine(block { throw CancellationException() }, cancelled, null, 10.toByte()))
        assertTrue(cancelled.cancelled && cancelledFuture.delegate.isCancelled && cancelled.future == null)

        val deferred = DeferredResult()
        // Kind 19 completes the deferred with the block's value, or with its exception when the
        // block throws.
        run(RingBanCoroutine(deferred, block { yield(); "done" }, null, 19.toByte()))
        assertEquals("done", deferred.deferred.await())
        val broken = DeferredResult()
        run(RingBanCoroutine(broken, block { throw IOException("x") }, null, 19.toByte()))
        assertTrue(runCatching { broken.deferred.await() }.exceptionOrNull() is IOException)
    }

    @Test
    fun networkConstraintSharesOneCallbackAndReportsNotMetAfterItsTimeout() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val tracker = ConstraintTracker(listOf(NetworkController(manager, 500)))
        val states = ArrayList<Pair<WorkItem, Any?>>()
        val listener = ConstraintListener { item, state -> states += item to state }
        // The NOT_REQUIRED item finishes at once, while the two items that need a network share a
        // single callback on the manager.
        val free = start(main, RingBanCoroutine(tracker, WorkItem(JobConstraints(NetworkKind.NOT_REQUIRED)), listener, null, 25.toByte()))
        val items = listOf(NetworkKind.CONNECTED, NetworkKind.UNMETERED).map { WorkItem(JobConstraints(it)) }
        val jobs = items.map { start(main, RingBanCoroutine(tracker, it, listener, null, 25.toByte())) }
        idle()
        assertTrue(free.isCompleted)
        assertEquals(1, shadowOf(manager).networkCallbacks.size)
        // At 499 ms nothing has been reported; at 500 ms, the timeout given to NetworkController,
        // each waiting item gets NotMetState(7) in start order.
        idle(499)
        assertTrue(states.isEmpty())
        idle(1)
        assertEquals(items.map { it to NotMetState(7) }, states)
        // Cancelling one of the two waiting jobs keeps the shared callback; cancelling the last
        // one removes it.
        jobs[0].cancel()
        idle()
        assertEquals(1, shadowOf(manager).networkCallbacks.size)
        jobs[1].cancel()
        idle()
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }

    @Test
    fun singleCallKindsFinishWithTheirCall() = runBlocking {
        val driver = MotionDriver(0f)
        // Kind 1 moves the driver to the target 1f with spec 20.
        run(RingBanCoroutine(MotionController(driver), 1f, MotionSpec(20), null, 1.toByte()))
        assertEquals(1f, driver.value)
        val owner = TaskOwner(TaskRunner(Dispatchers.Default))
        var applied: TaskOwner? = null
        // Kind 2 hands the owner to the TaskInput, kind 14 returns the channel's single value 7
        // and kind 24 copies the SyncSource value into target.
        run(RingBanCoroutine(owner, TaskInput { applied = it }, ActionBundle(0), null, 2.toByte()))
        assertSame(owner, applied)
        assertEquals(7, run(RingBanCoroutine(Channel<Any?>(1).apply { trySend(7) }, null, 14.toByte())))
        val target = ObservableState(null)
        run(RingBanCoroutine(Syncer(), target, SyncSource("config"), null, 24.toByte()))
        assertEquals("config", target.getValue())

        var session: Any? = null
        // Kind 15 passes "args" to the runner and then stays active until cancelled.
        val job = start(this, RingBanCoroutine(ScopedRunner { _, args -> session = args }, "args", null, 15.toByte()))
        withTimeout(1000) { while (session == null) yield() }
        assertEquals("args", session)
        assertTrue(job.isActive)
        job.cancel()
    }
}
