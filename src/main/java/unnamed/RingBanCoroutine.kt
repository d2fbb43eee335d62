/*
 * Holds twenty-six coroutine bodies in one class and picks one by kind. The bodies cover flow
 * collection with a completion hook, animation and task runs, producer-backed flows, interaction
 * and lock-guarded blocks, lifecycle-scoped effects, snapshot-change signalling, future and
 * deferred completion, repository loads, network-constraint tracking, a ring ban on the IO
 * dispatcher and a timed release. invoke builds a fresh copy through create, which carries the
 * captured values into primary, secondary and fixed, stores the receiver in primary or secondary,
 * and starts the copy with Unit. invokeSuspend runs the chosen body up to its one suspending call,
 * saves what the tail needs, sets started and returns the suspension marker; re-entry with started
 * set runs the tail. Some bodies build further instances: kind 5 wraps a kind-4 body and kind 7
 * wraps a kind-16 body.
 */
package unnamed

import android.net.NetworkRequest
import android.util.Log
import java.util.concurrent.CancellationException
import org.belreza.weckruf.RingService

/**
 * Several suspend lambda bodies share this class; [kind] selects which body
 * [invokeSuspend] runs and how the captured values in [primary], [secondary]
 * and [fixed] are read.
 */
class RingBanCoroutine : BaseSuspendLambda, Invokable2 {
    /** Set once the body has passed its single suspension point. */
    @JvmField
    var started = false

    /**
     * Chooses the body in invokeSuspend, the receiver cast in invoke and the field layout in
     * create. The general constructors take it as an argument, and the three fixed ones set 6, 7
     * or 16. Values 0 to 24 have their own branch; any other value, such as the 25 that create
     * passes, goes to the last branch.
     */
    @JvmField
    val kind: Byte

    /**
     * Second captured value. It is a var because bodies reuse it: kind 9 keeps the channel
     * iterator here across suspension, and kinds 6 and 14 receive their scope here from create and
     * clear it before suspending.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Third captured value, set only by a constructor and never changed afterwards; create hands
     * it unchanged to every copy, so all copies of one template share the same object.
     */
    @JvmField
    val fixed: Any?

    @JvmField
    var primary: Any? = null

    /**
     * Builds a kind-16 body from a lifecycle and a block. Kind 7 uses it to run its block on the
     * main dispatcher inside coroutineScope, and create uses it to rebind kind 16 to a new
     * receiver, which then goes into primary.
     */
    constructor(lifecycle: LifecycleTracker?, block: LifecycleBlock?, completion: CoroutineContinuation?) : super(2, completion) {
        kind = 16
        secondary = lifecycle
        fixed = block
    }

    /**
     * Starts the body for a receiver: create makes a new instance bound to receiver and
     * completion, and invokeSuspend runs on that instance with Unit, so this instance is only a
     * template and its own started flag stays false. The cast only checks the receiver type: kinds
     * 4 and 21 expect an ActionScope, 7 a StateScope, 13 a ProducerJob, 20 an ActionReceiver and
     * all others a Scope.
     */
    override fun invoke(receiver: Any?, completion: Any?): Any? {
        val unit = UnitValue.INSTANCE
        return when (kind.toInt()) {
            4, 21 -> (create(completion as CoroutineContinuation?, receiver as ActionScope?) as RingBanCoroutine).invokeSuspend(unit)
            7 -> (create(completion as CoroutineContinuation?, receiver as StateScope?) as RingBanCoroutine).invokeSuspend(unit)
            13 -> (create(completion as CoroutineContinuation?, receiver as ProducerJob?) as RingBanCoroutine).invokeSuspend(unit)
            20 -> (create(completion as CoroutineContinuation?, receiver as ActionReceiver?) as RingBanCoroutine).invokeSuspend(unit)
            else -> (create(completion as CoroutineContinuation?, receiver as Scope?) as RingBanCoroutine).invokeSuspend(unit)
        }
    }

    /**
     * Copies the captured values into a new instance of the same kind with started false. Kinds
     * whose body uses a receiver put value into primary, or into secondary for kinds 6 and 14,
     * which hold a captured value in primary or none at all. Kinds 0, 1, 2, 5, 8, 9, 11, 17 and 24
     * and the last branch drop value and copy only the captured fields their body reads.
     */
    override fun create(completion: CoroutineContinuation?, value: Any?): CoroutineContinuation {
        // Read once, so every branch passes the same third value to its copy.
        val state = fixed
        when (kind.toInt()) {
            0 -> return RingBanCoroutine(primary as FlowSource?, secondary as ValueCollector?, state as CompletionHook?, completion, 0.toByte())
            1 -> return RingBanCoroutine(primary as MotionController?, secondary, state as MotionSpec?, completion, 1.toByte())
            2 -> return RingBanCoroutine(primary as TaskOwner?, secondary as TaskInput?, state as ActionBundle?, completion, 2.toByte())
            3 -> {
                val copy = RingBanCoroutine(secondary as FlowCollectorTarget?, state as FlowConfig?, completion, 3.toByte())
                copy.primary = value
                return copy
            }
            4 -> {
                val copy = RingBanCoroutine(secondary as InteractionState?, state as Invokable2?, completion, 4.toByte())
                copy.primary = value
                return copy
            }
            5 -> return RingBanCoroutine(primary as InteractionState?, secondary as LockOwner?, state as Invokable2?, completion, 5.toByte())
            6 -> {
                // Kind 6 goes through its fixed-kind constructor, which puts the flow source in
                // primary, so the receiver scope has to go into secondary instead.
                val copy = RingBanCoroutine(primary as FlowSource?, state as ItemHandler?, completion)
                copy.secondary = value
                return copy
            }
            7 -> {
                // Kinds 7 and 16 have constructors that set the kind themselves, so only the
                // lifecycle and block are passed on.
                val lifecycle = secondary as LifecycleTracker?
                val copy = RingBanCoroutine(lifecycle, state as EffectBlock?, completion)
                copy.primary = value
                return copy
            }
            8 -> return RingBanCoroutine(primary as FlowSource?, secondary as EventCollector?, state as CompletionHook?, completion, 8.toByte())
            9 -> return RingBanCoroutine(state as MessageChannel?, completion, 9.toByte())
            10 -> {
                val copy = RingBanCoroutine(secondary as Invokable2?, state as CompleterRef?, completion, 10.toByte())
                copy.primary = value
                return copy
            }
            11 -> return RingBanCoroutine(secondary as Repository?, state as ObservableState?, completion, 11.toByte())
            12 -> {
                val copy = RingBanCoroutine(secondary as Repository?, state as ObservableState?, completion, 12.toByte())
                copy.primary = value
                return copy
            }
            13 -> {
                val copy = RingBanCoroutine(secondary as JobConstraints?, state as NetworkController?, completion, 13.toByte())
                copy.primary = value
                return copy
            }
            14 -> {
                // Kind 14 captures only the channel; the receiver scope goes into secondary, where
                // the body reads it to launch its helper job.
                val copy = RingBanCoroutine(state as MessageChannel?, completion, 14.toByte())
                copy.secondary = value
                return copy
            }
            15 -> {
                val copy = RingBanCoroutine(secondary as ScopedRunner?, state as RunArgs?, completion, 15.toByte())
                copy.primary = value
                return copy
            }
            16 -> {
                val lifecycle = secondary as LifecycleTracker?
                val copy = RingBanCoroutine(lifecycle, state as LifecycleBlock?, completion)
                copy.primary = value
                return copy
            }
            // Kind 17 copies all three captured values, because its body takes no receiver.
            17 -> return RingBanCoroutine(primary as Releasable?, secondary as ObservableState?, state as ObservableState?, completion, 17.toByte())
            18 -> {
                val copy = RingBanCoroutine(secondary as RingService?, state as RingEvent?, completion, 18.toByte())
                copy.primary = value
                return copy
            }
            19 -> {
                val copy = RingBanCoroutine(secondary as DeferredResult?, state as Invokable2?, completion, 19.toByte())
                copy.primary = value
                return copy
            }
            20 -> {
                val copy = RingBanCoroutine(secondary as ActionRunner?, state as ActionHost?, completion, 20.toByte())
                copy.primary = value
                return copy
            }
            21 -> {
                val copy = RingBanCoroutine(secondary as ActionHost?, state as Invokable2?, completion, 21.toByte())
                copy.primary = value
                return copy
            }
            22 -> {
                val copy = RingBanCoroutine(secondary as SnapshotSource?, state as MotionDriver?, completion, 22.toByte())
                copy.primary = value
                return copy
            }
            23 -> {
                val copy = RingBanCoroutine(secondary as Invokable2?, state as ObservableState?, completion, 23.toByte())
                copy.primary = value
                return copy
            }
            24 -> return RingBanCoroutine(primary as Syncer?, secondary as SyncTarget?, state as SyncSource?, completion, 24.toByte())
            else -> return RingBanCoroutine(primary as ConstraintTracker?, secondary as WorkItem?, state as ConstraintListener?, completion, 25.toByte())
        }
    }

    /**
     * Every branch follows one pattern. On first entry (started false) it checks result, reads its
     * captured values, sets started just before its one suspending call, and returns the
     * suspension marker if that call suspends. On re-entry (started true), result holds what that
     * call produced. Either way the branch then runs its tail. Most branches finish with Unit;
     * kind 14 returns the received value, and kinds 6 and 15 always report suspension on first
     * entry.
     */
    override fun invokeSuspend(result: Any?): Any? {
        // Stays null only on the illegal-state paths; each branch assigns it before a normal
        // return.
        var outcome: Any? = null
        when (kind.toInt()) {
            // Kind 0 collects the source into the collector and runs the hook only afterwards,
            // whether collection finished at once or on re-entry. If collect throws, the hook is
            // skipped because nothing catches the throwable.
            0 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val source = primary as FlowSource
                    val collector = secondary as ValueCollector?
                    started = true
                    // started is set before the call, so a resumption entering here again goes
                    // straight to the tail instead of collecting a second time.
                    if (source.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                // Reached after collection on both the direct and the resumed path; a null hook is
                // simply skipped.
                val hook = fixed as CompletionHook?
                hook?.run()
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 1 runs one animation of the controller's driver toward the target in secondary
            // with the spec in fixed, and finishes with Unit once the animation call returns or
            // resumes.
            1 -> {
                val controller = primary as MotionController
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    // The driver is taken from the controller only on first entry; the tail reads
                    // nothing from the controller.
                    val driver = controller.driver
                    val target = secondary
                    val spec = fixed as MotionSpec?
                    started = true
                    if (MotionDriver.animateWithDefaults(driver, target, spec, null, null, this, 12) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 2 wraps owner, input and bundle in a TaskBody and hands it to the owner's
            // runner, finishing when the runner returns or resumes.
            2 -> {
                val owner = primary as TaskOwner
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val runner = owner.runner
                    val input = secondary as TaskInput?
                    val bundle = fixed as ActionBundle?
                    val body = TaskBody(owner, input, bundle)
                    started = true
                    if (runner.run(body, this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 3 turns the flow config into a running producer and forwards everything the
            // producer sends into the target, finishing once emitAllFrom completes.
            3 -> {
                val unit = UnitValue.INSTANCE
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val scope = primary as Scope
                    val target = secondary as FlowCollectorTarget?
                    val config = fixed as FlowConfig
                    // Context, capacity and overflow all come from the captured config; only the
                    // scope and target come from primary and secondary.
                    val context = config.context
                    val capacity = config.capacity
                    // A capacity of -3 in the config is passed on as -2; any other value, for
                    // example 64, goes to channelOf unchanged.
                    val adjusted = if (capacity == -3) -2 else capacity
                    val overflow = config.overflow
                    val startMode = StartMode.ATOMIC
                    val block = ScopedBlock(config, null, 7.toByte())
                    val channel = CoroutineUtil.channelOf(adjusted, 4, overflow)
                    // The receiver scope's context is merged with the config's context before the
                    // dispatcher check on the next line.
                    val combined = ContextUtil.combine(scope.context(), context, true)
                    val dispatcher = DispatcherRegistry.DEFAULT
                    // Fall back to the default dispatcher when no interceptor is present.
                    val finalContext = if (combined !== dispatcher && combined.get(ContextKeys.INTERCEPTOR) == null) combined.plus(dispatcher) else combined
                    // The producer owns the new channel and is started atomically with the block
                    // built from the config.
                    val producer = ProducerJob(finalContext, true)
                    producer.channel = channel
                    producer.start(startMode, producer, block)
                    // The receiver is not read after this point, so the reference is dropped
                    // before the possible suspension.
                    primary = null
                    started = true
                    val emitted = CoroutineUtil.emitAllFrom(target, producer, true, this)
                    // Same as comparing emitted with the suspension marker: any other value
                    // becomes Unit, which never matches, so the body then finishes.
                    if ((if (emitted !== suspended) unit else emitted) === suspended) {
                        return suspended
                    }
                }
                outcome = unit
                return outcome
            }
            // Kind 4 keeps the interaction state active exactly while the block runs. active is
            // set true before invoking and false afterwards, on success, on failure and on a
            // failing resume alike, and any failure is rethrown only after that reset.
            4 -> {
                // secondary and fixed are never cleared in this kind, so active can be read again
                // at every entry, including re-entry after suspension.
                val active = (secondary as InteractionState).active
                val scope = primary as ActionScope?
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                var failure: Throwable? = null
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    // The result check sits inside try, so a failure delivered on resume still
                    // reaches the reset of active below.
                    try {
                        Helpers.checkResult(result)
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    Helpers.checkResult(result)
                    active.setValue(true)
                    try {
                        val block = fixed as Invokable2
                        // The block gets the receiver through the local scope, so primary can be
                        // dropped before the block may suspend.
                        primary = null
                        started = true
                        if (block.invoke(scope, this) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // Reached on every non-suspended path, which makes this the counterpart of the
                // setValue(true) above.
                active.setValue(false)
                if (failure != null) {
                    throw failure
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 5 runs a kind-4 body for the same state and block inside coroutineScope,
            // wrapped in a LockedBlock built from the owner, the state's mutex and its priority.
            // The active flag handling therefore comes from kind 4.
            5 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val state = primary as InteractionState
                    val lock = state.mutex
                    val priority = state.priority
                    val owner = secondary as LockOwner?
                    val block = fixed as Invokable2?
                    val inner = RingBanCoroutine(state, block, null, 4.toByte())
                    started = true
                    if (ScopeUtil.coroutineScope(LockedBlock(owner, lock, inner, priority, null), this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 6 gathers upstream items into a fresh list through a ListCollector that also
            // carries the scope from secondary and the handler from fixed.
            6 -> {
                val scope = secondary as Scope?
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (resumed) {
                        Helpers.checkResult(result)
                        outcome = UnitValue.INSTANCE
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    Helpers.checkResult(result)
                    val list = ArrayList<Any?>()
                    val upstream = (primary as FlowSource).upstream
                    val handler = fixed as ItemHandler?
                    val collector = ListCollector(0.toByte())
                    collector.first = list
                    collector.second = scope
                    collector.third = handler
                    // The scope now lives in the collector, so secondary is cleared before
                    // collection starts.
                    secondary = null
                    started = true
                    // Collecting never completes normally; this body stays suspended.
                    UpstreamFlow.collectInto(upstream, collector, this)
                    // The return value of collectInto is not examined: the body reports suspension
                    // on first entry, and only a later resume returns Unit.
                    outcome = suspended
                }
                return outcome
            }
            // Kind 7 builds a LifecycleBlock from the effect and the StateScope receiver and runs
            // it through a kind-16 body, which switches to the main dispatcher. When the lifecycle
            // is already destroyed, it finishes at once with Unit without running anything.
            7 -> {
                val unit = UnitValue.INSTANCE
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val receiver = primary as StateScope?
                    val lifecycle = secondary as LifecycleTracker
                    val effect = fixed as EffectBlock?
                    val block = LifecycleBlock(effect, receiver, null, 2.toByte())
                    started = true
                    // Nothing to run once the lifecycle is destroyed.
                    val step = if (lifecycle.state === LifecycleStage.DESTROYED) unit else ScopeUtil.coroutineScope(RingBanCoroutine(lifecycle, block, null), this)
                    // step is Unit in the destroyed case, so only a real suspension from
                    // coroutineScope returns the marker.
                    if (step === suspended) {
                        return suspended
                    }
                }
                outcome = unit
                return outcome
            }
            // Kind 8 follows the same collect-then-hook sequence as kind 0, with an EventCollector
            // in secondary instead of a ValueCollector.
            8 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val source = primary as FlowSource
                    val collector = secondary as EventCollector?
                    started = true
                    if (source.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                val hook = fixed as CompletionHook?
                hook?.run()
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 9 consumes the channel. For every element it clears the pending flag and, when
            // the global snapshot has modified entries, advances it. A normal end cancels the
            // channel with no cause; any failure cancels it with a CancellationException and is
            // then rethrown.
            9 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                val channel: MessageChannel
                var iterator: MessageIterator? = null
                var hasNext: Any? = null
                var failure: Throwable? = null
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    // On re-entry, the iterator and channel come back from the fields saved just
                    // before hasNext suspended, and result is the awaited hasNext answer.
                    iterator = secondary as MessageIterator
                    channel = primary as MessageChannel
                    try {
                        Helpers.checkResult(result)
                        hasNext = result
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    Helpers.checkResult(result)
                    // fixed holds the channel; it is copied into primary so the resumed path and
                    // the loop read it from the same field.
                    channel = fixed as MessageChannel
                    try {
                        iterator = channel.iterator()
                        primary = channel
                        secondary = iterator
                        started = true
                        hasNext = iterator.hasNext(this)
                        if (hasNext === suspended) {
                            outcome = suspended
                            return outcome
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // The loop runs only when neither the first hasNext nor the resume failed; a
                // failure at either point skips straight to the cancellation handling.
                if (failure == null) {
                    val items = iterator!!
                    try {
                        // Each signal clears the pending flag and applies global snapshot changes if any.
                        while (hasNext as Boolean) {
                            // Elements carry no data; the cast only checks that each one is Unit.
                            items.next() as UnitValue
                            SnapshotFlags.pending.set(false)
                            // modified is read under SnapshotManager.LOCK and only the boolean
                            // leaves the block, so advanceGlobal runs after the lock is released.
                            // An element that finds two modified entries causes one advance.
                            val hasChanges = synchronized(SnapshotManager.LOCK) {
                                val modified = SnapshotManager.globalSnapshot.modified
                                modified != null && modified.isNotEmpty()
                            }
                            if (hasChanges) {
                                SnapshotManager.advanceGlobal()
                            }
                            // Channel and iterator are stored again before every hasNext call,
                            // because a suspension there resumes through the re-entry path, which
                            // reads them back.
                            primary = channel
                            secondary = items
                            started = true
                            hasNext = items.hasNext(this)
                            if (hasNext === suspended) {
                                outcome = suspended
                                return outcome
                            }
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                    if (failure == null) {
                        // Normal end of iteration: the channel is cancelled with no cause and the
                        // body finishes with Unit.
                        channel.cancel(null)
                        return UnitValue.INSTANCE
                    }
                }
                // Only failure paths get here, so failure is always set; both normal endings
                // returned above.
                val cause = failure!!
                var cancellation: CancellationException? = null
                // A CancellationException is passed on as it is. Any other throwable, such as an
                // IllegalStateException, becomes the cause of a new CancellationException.
                if (cause is CancellationException) {
                    cancellation = cause
                }
                if (cancellation == null) {
                    cancellation = CancellationException("Channel was consumed, consumer had failed")
                    cancellation.initCause(cause)
                }
                // The channel is cancelled first, and then the original throwable, not the
                // wrapper, is rethrown.
                channel.cancel(cancellation)
                throw cause
            }
            // Kind 10 runs the block and forwards its outcome to the completer. A value is set, a
            // CancellationException cancels the completer's future, and any other throwable
            // becomes the completer's exception. The cancelled flag and failure are kept apart so
            // each throwable is sorted exactly once.
            10 -> {
                val completer = fixed as CompleterRef
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                var value: Any? = null
                var failure: Throwable? = null
                var cancelled = false
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    try {
                        Helpers.checkResult(result)
                        value = result
                    } catch (e: CancellationException) {
                        cancelled = true
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    Helpers.checkResult(result)
                    val scope = primary as Scope?
                    try {
                        val block = secondary as Invokable2
                        started = true
                        // The block's return is kept in value and used directly when the block
                        // does not suspend.
                        value = block.invoke(scope, this)
                        if (value === suspended) {
                            return suspended
                        }
                    } catch (e: CancellationException) {
                        cancelled = true
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // set runs only for a real value and is wrapped as well, so a throwable from it is
                // sorted the same way as one from the block.
                if (!cancelled && failure == null) {
                    try {
                        completer.set(value)
                    } catch (e: CancellationException) {
                        cancelled = true
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                if (cancelled) {
                    completer.cancelled = true
                    val future = completer.future
                    // tag, future and cancellation are cleared only when cancel(true) on the
                    // delegate reports success; otherwise they stay set, with cancelled already
                    // true.
                    if (future != null && future.delegate.cancel(true)) {
                        completer.tag = null
                        completer.future = null
                        completer.cancellation = null
                    }
                } else if (failure != null) {
                    completer.setException(failure)
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 11 loads from the repository on the IO dispatcher through a FetchBlock and
            // stores the loaded LoadResult into the state. Unlike most branches, it checks result
            // before examining started.
            11 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                Helpers.checkResult(result)
                val resumed = started
                val loaded: Any?
                val state: ObservableState
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    // The resumed path takes the state from primary, where the first entry saved
                    // it.
                    state = primary as ObservableState
                    loaded = result
                } else {
                    state = fixed as ObservableState
                    val repository = secondary as Repository?
                    primary = state
                    started = true
                    loaded = CoroutineUtil.switchContext(IoDispatchers.IO, FetchBlock(repository, null, 4.toByte()), this)
                    if (loaded === suspended) {
                        return suspended
                    }
                }
                // Both paths meet here: loaded is either the direct return of switchContext or,
                // after suspension, the resume result.
                state.setValue(loaded as LoadResult?)
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 12 refreshes the repository and then sets the observable flag in fixed to
            // false. Failures from refresh or from the resume go to Helpers.failureOf and are not
            // rethrown, so the flag is cleared whether the refresh succeeded or failed.
            12 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                var failure: Throwable? = null
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    try {
                        Helpers.checkResult(result)
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    Helpers.checkResult(result)
                    val repository = secondary as Repository
                    try {
                        // primary is cleared before the refresh because nothing after it reads the
                        // receiver.
                        primary = null
                        started = true
                        if (repository.refresh(this) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                if (failure != null) {
                    Helpers.failureOf(failure)
                }
                (fixed as ObservableState).setValue(false)
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 13 turns job constraints into a NetworkRequest and keeps the producer informed
            // whether that request is met, using one network callback shared by all listeners.
            // Without a request, the producer's channel is closed and the body ends. Otherwise it
            // launches a helper job, registers a listener under the shared lock, and waits for the
            // producer to close, handing awaitClosed a cleanup that carries the release action.
            13 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    // The producer is the receiver stored in primary by create; its channel is
                    // what gets closed when no request applies.
                    val producer = primary as ProducerJob
                    val constraints = secondary as JobConstraints
                    // An explicit request held by the constraints wins; the network type is
                    // consulted only when that request is null.
                    var request: NetworkRequest? = constraints.requestHolder.request
                    if (request == null) {
                        val type = constraints.networkType
                        // A NOT_REQUIRED type leaves request null, which ends the body below
                        // without registering anything.
                        if (type == NetworkKind.NOT_REQUIRED) {
                            request = null
                        } else {
                            // Internet, validated, not VPN, not restricted.
                            var builder = NetworkRequest.Builder().addCapability(12)
                                .addCapability(16).removeCapability(15).removeCapability(13)
                            // The temporarily-unmetered type adds one more capability and builds
                            // at once. Other types branch on their ordinal: 2, 3 and 4 each add
                            // one capability or transport, and any other ordinal builds the base
                            // request unchanged.
                            if (type == NetworkKind.TEMPORARILY_UNMETERED) {
                                request = builder.addCapability(25).build()
                            } else {
                                val ordinal = type.ordinal
                                if (ordinal != 2) {
                                    if (ordinal != 3) {
                                        if (ordinal == 4) {
                                            builder = builder.addTransportType(0)
                                        }
                                    } else {
                                        builder = builder.addCapability(18)
                                    }
                                } else {
                                    builder = builder.addCapability(11)
                                }
                                request = builder.build()
                            }
                        }
                    }
                    if (request == null) {
                        // No request means there is no constraint to watch, so the producer's
                        // channel is closed with no cause and the body returns Unit without
                        // suspending.
                        producer.channel.close(null, false)
                        return UnitValue.INSTANCE
                    }
                    val controller = fixed as NetworkController
                    // The helper job runs a ScopedBlock holding the controller and producer, and
                    // the listener built next pairs that job with the producer.
                    val job = CoroutineUtil.launchDefault(producer, null, null, ScopedBlock(controller, producer, null, 17.toByte()), 3)
                    val listener = PairedCallback(19.toByte())
                    listener.first = job
                    listener.second = producer
                    val callback = SharedNetworkCallback.INSTANCE
                    val manager = (fixed as NetworkController).connectivityManager
                    val lock = SharedNetworkCallback.lock
                    var release: Releasable? = null
                    // requests and the shared callback's fields are read and changed only while
                    // holding SharedNetworkCallback.lock.
                    synchronized(lock) {
                        val requests = SharedNetworkCallback.requests
                        // The first listener, seen when requests is empty, registers the shared
                        // default network callback; later listeners reuse that callback.
                        if (requests.isEmpty()) {
                            WorkLogger.get().debug(NetworkTags.TAG, "NetworkRequestConstraintController register shared callback")
                            try {
                                manager.registerDefaultNetworkCallback(callback)
                            } catch (e: SecurityException) {
                                WorkLogger.get().error(NetworkTags.TAG,
                                    "NetworkRequestConstraintController couldn't register callback", e)
                                // If registration throws SecurityException, the listener is told
                                // the constraint is not met, release becomes a stub, and
                                // return@synchronized skips adding the listener to requests.
                                listener.onValue(NotMetState(7))
                                release = StubAction(23.toByte())
                                return@synchronized
                            }
                        } else if (SharedNetworkCallback.initialized && SharedNetworkCallback.blocked != null) {
                            // A later listener gets the last known state at once, but only after
                            // the shared callback is initialized and its blocked value is known.
                            // The state counts as met when not blocked and the request can be
                            // satisfied by the stored capabilities.
                            WorkLogger.get().debug(NetworkTags.TAG, "NetworkRequestConstraintController send initial capabilities")
                            val capabilities = SharedNetworkCallback.capabilities
                            val blocked = SharedNetworkCallback.blocked!!
                            listener.onValue(if (!blocked && request.canBeSatisfiedBy(capabilities)) MetState.INSTANCE
                                else NotMetState(7))
                        }
                        // Reached only when registration succeeded or was not needed, so a failed
                        // first registration never leaves an entry behind.
                        requests.put(listener, request)
                    }
                    // release is still null unless registration failed, so a normal registration
                    // gets an unregister bundle carrying the listener and the connectivity
                    // manager.
                    if (release == null) {
                        val unregister = ActionBundle(29.toByte())
                        unregister.first = listener
                        unregister.second = manager
                        release = unregister
                    }
                    val cleanup = CleanupAction(1.toByte())
                    cleanup.target = release
                    started = true
                    // The body waits here until the producer closes; the cleanup carries whichever
                    // release action was chosen above.
                    if (ProducerUtil.awaitClosed(producer, cleanup, this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 14 launches a helper IdleBlock job in the receiver scope, receives one element
            // from the channel, cancels the helper, and returns the element as the body's result.
            // The job is cancelled on every ending: after the value arrives, on a failing resume,
            // and when receive throws on first entry.
            14 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                val job: JobHandle
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    // On re-entry the helper job comes back from primary so it can be cancelled on
                    // every remaining path.
                    job = primary as LaunchedJob
                    try {
                        Helpers.checkResult(result)
                        // The received element arrives as the resume result and becomes the return
                        // value.
                        outcome = result
                    } catch (e: Throwable) {
                        job.cancel(null)
                        throw e
                    }
                } else {
                    Helpers.checkResult(result)
                    val scope = secondary as Scope
                    job = CoroutineUtil.launchDefault(scope, null, null, IdleBlock(2, null), 3)
                    try {
                        val channel = fixed as MessageChannel
                        secondary = null
                        // The job is kept in primary for the re-entry path; the scope in secondary
                        // is no longer needed, so it is cleared.
                        primary = job
                        started = true
                        outcome = channel.receive(this)
                    } catch (e: Throwable) {
                        job.cancel(null)
                        throw e
                    }
                    if (outcome === suspended) {
                        return suspended
                    }
                }
                job.cancel(null)
                return outcome
            }
            // Kind 15 hands its receiver scope and args to the runner and reports suspension on
            // first entry whatever run returns. The body completes with Unit only when it is
            // resumed.
            15 -> {
                val scope = primary as Scope?
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (resumed) {
                        Helpers.checkResult(result)
                        outcome = UnitValue.INSTANCE
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    Helpers.checkResult(result)
                    val runner = secondary as ScopedRunner
                    val args = fixed as RunArgs?
                    primary = null
                    started = true
                    runner.run(scope, args, this)
                    outcome = suspended
                }
                return outcome
            }
            // Kind 16 switches to the immediate main dispatcher and runs a RepeatOnLifecycleBody
            // built from the lifecycle, the receiver scope and the block, finishing when that body
            // finishes.
            16 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val scope = primary as Scope?
                    val main = MainDispatchers.MAIN.immediate
                    val lifecycle = secondary as LifecycleTracker?
                    val block = fixed as LifecycleBlock?
                    val body = RepeatOnLifecycleBody(lifecycle, scope, block, null)
                    started = true
                    if (CoroutineUtil.switchContext(main, body, this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 17 decides whether to release the closer. A pending item in secondary sets the
            // flag in fixed to true and keeps the closer. A flag that is already true releases at
            // once. Otherwise the body waits 3000 ms and releases only if the shared ring service
            // has no active ring by then. Example: no pending item, flag false, and no active ring
            // after three seconds, so release runs once.
            17 -> {
                val closer = primary as Releasable
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                // The result is checked before started is read, on first entry and on re-entry
                // alike.
                Helpers.checkResult(result)
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                } else {
                    // A non-null pending value takes priority over the flag, so the flag is only
                    // read when nothing is pending.
                    val value = (secondary as ObservableState).getValue() as PendingItem?
                    val flag = fixed as ObservableState
                    if (value != null) {
                        flag.setValue(true)
                        outcome = UnitValue.INSTANCE
                        return outcome
                    }
                    if (flag.getValue() as Boolean) {
                        closer.release()
                        outcome = UnitValue.INSTANCE
                        return outcome
                    }
                    started = true
                    if (Delays.delayMillis(3000L, this) === suspended) {
                        return suspended
                    }
                }
                // Reached only after the delay; a ring that became active during those three
                // seconds keeps the closer alive.
                if (RingService.activeAlarmState.getValue() == null) {
                    closer.release()
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 18 bans the ring of the captured event: it gets the ring DAO from the service's
            // database and runs a BanBlock with the ring id on the IO dispatcher. Any throwable
            // from the lookup, the switch or the resume is caught and only logged as a warning
            // with the ring id, so the body always ends with Unit.
            18 -> {
                val unit = UnitValue.INSTANCE
                val event = fixed as RingEvent
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                var failure: Throwable? = null
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    try {
                        Helpers.checkResult(result)
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    Helpers.checkResult(result)
                    val service = secondary as RingService
                    try {
                        // The DAO lookup is inside try, so a failure getting the database is
                        // logged like a failed ban.
                        val dao = Helpers.database(service).ringDao()
                        val ringId = event.ring.id
                        // primary is cleared before the switch because the receiver is not read
                        // later.
                        primary = null
                        started = true
                        val banned = CoroutineUtil.switchContext(IoDispatchers.IO, BanBlock(dao, ringId, null, 1.toByte()), this)
                        if ((if (banned !== suspended) unit else banned) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // settled is Unit on success and the wrapped failure otherwise. For example, a
                // failure banning ring 42 is logged under tag RingService with the message ban 42.
                val settled: Any? = if (failure == null) unit else Helpers.failureOf(failure)
                val error = Outcome.exceptionOrNull(settled)
                if (error != null) {
                    Log.w("RingService", "ban " + event.ring.id, error)
                }
                outcome = unit
                return outcome
            }
            // Kind 19 runs the block and completes the deferred with its value, or with a
            // FailedResult holding the throwable when the block or the resume failed.
            19 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                val deferred: Completable
                var value: Any? = null
                var failure: Throwable? = null
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    // On re-entry the deferred is read from primary, where the first entry moved
                    // it.
                    deferred = primary as DeferredResult
                    try {
                        Helpers.checkResult(result)
                        value = result
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    Helpers.checkResult(result)
                    val scope = primary as Scope?
                    deferred = secondary as DeferredResult
                    val block = fixed as Invokable2
                    try {
                        // The deferred is moved into primary because the re-entry path reads it
                        // from there.
                        primary = deferred
                        started = true
                        value = block.invoke(scope, this)
                        if (value === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // A caught throwable is wrapped by failureOf, so the same exceptionOrNull check
                // sorts both direct and resumed failures.
                if (failure != null) {
                    value = Helpers.failureOf(failure)
                }
                val error = Outcome.exceptionOrNull(value)
                if (error == null) {
                    deferred.complete(value)
                } else {
                    deferred.complete(FailedResult(error, false))
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 20 pairs its ActionReceiver with the host in a PairedCallback and lets the
            // runner execute that callback, ending when execute does.
            20 -> {
                val receiver = primary as ActionReceiver?
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val runner = secondary as ActionRunner
                    val host = fixed as ActionHost?
                    val callback = PairedCallback(28.toByte())
                    callback.first = receiver
                    callback.second = host
                    primary = null
                    started = true
                    if (runner.execute(callback, this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 21 records its receiver scope on the host, then invokes the block with the
            // host's receiver.
            21 -> {
                val scope = primary as ActionScope?
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val host = secondary as ActionHost
                    // The scope is stored on the host before the block runs, so it is already in
                    // place for the block's whole run.
                    host.scope = scope
                    val block = fixed as Invokable2
                    val receiver = host.receiver
                    primary = null
                    started = true
                    if (block.invoke(receiver, this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 22 builds a flow from the snapshot source through a SourceReader and a
            // SnapshotFlowBlock, then collects it with a ForwardingCollector holding the driver
            // and the receiver scope. The body ends when collection ends.
            22 -> {
                val scope = primary as Scope?
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val source = secondary as SnapshotSource?
                    val reader = SourceReader(9.toByte())
                    reader.first = source
                    val block = SnapshotFlowBlock(reader, null)
                    val flow = FlowBuilder(0.toByte())
                    flow.first = block
                    val driver = fixed as MotionDriver?
                    val collector = ForwardingCollector(2.toByte())
                    collector.first = driver
                    collector.second = scope
                    primary = null
                    started = true
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 23 invokes the block with a new StateScope that carries the observable state
            // from fixed and the receiver scope's context.
            23 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val scope = primary as Scope
                    val block = secondary as Invokable2
                    val state = fixed as ObservableState?
                    val context = scope.context()
                    // A fresh StateScope is built on every first entry, so two runs of this body
                    // never share one.
                    val holder = StateScope()
                    holder.state = state
                    holder.context = context
                    primary = null
                    started = true
                    if (block.invoke(holder, this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            // Kind 24 builds sync options from the source's config and runs the syncer for the
            // target, ending when sync does.
            24 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    val syncer = primary as Syncer
                    val target = secondary as SyncTarget?
                    val options = SyncOptions.from((fixed as SyncSource).config)
                    started = true
                    if (syncer.sync(target, options, this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
            else -> {
                // The last branch watches the constraints of one work item. It keeps the checks
                // that apply to the item, turns each into a flow over the item's constraints,
                // merges those flows, and forwards the merged values to the listener together with
                // the item. Example: five controllers of which two apply give a merged flow of two
                // sources.
                val item = secondary as WorkItem
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    Helpers.checkResult(result)
                } else {
                    Helpers.checkResult(result)
                    // The tracker is read from primary only on first entry; the tail uses neither
                    // the tracker nor its controllers.
                    val tracker = primary as ConstraintTracker
                    val controllers = tracker.controllers
                    // Keep only the checks that apply to this work item.
                    val matching = ArrayList<ConstraintCheck>()
                    val size = controllers.size
                    var index = 0
                    while (index < size) {
                        // Each controller is cast to ConstraintCheck at the appliesTo test;
                        // controllers that do not apply are skipped without being tracked.
                        val candidate = controllers.get(index)
                        index++
                        if ((candidate as ConstraintCheck).appliesTo(item)) {
                            matching.add(candidate)
                        }
                    }
                    val capacity = CollectionHelpers.sizeOrDefault(matching, 10)
                    val flows = ArrayList<ValueFlow>(capacity)
                    val matchCount = matching.size
                    var position = 0
                    while (position < matchCount) {
                        val check = matching.get(position)
                        position++
                        flows.add(check.track(item.constraints))
                    }
                    // The flows are copied into a list and then into an array, which is what the
                    // FlowBuilder passed to mergeFlows holds.
                    val array = ListHelpers.toListCopy(flows).toTypedArray()
                    val builder = FlowBuilder(1.toByte())
                    builder.first = array
                    val merged = ScopeUtil.mergeFlows(builder)
                    val listener = fixed as ConstraintListener?
                    val collector = ForwardingCollector(4.toByte())
                    collector.first = listener
                    collector.second = item
                    started = true
                    if (merged.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                outcome = UnitValue.INSTANCE
                return outcome
            }
        }
    }

    /**
     * Captures only a channel in fixed. Kind 9 iterates that channel and kind 14 receives one
     * element from it; primary and secondary start null and are filled by create or by the body.
     */
    constructor(channel: MessageChannel?, completion: CoroutineContinuation?, kind: Byte) : super(2, completion) {
        this.kind = kind
        fixed = channel
    }

    /**
     * Fixed-kind constructor for kind 7: lifecycle in secondary and effect in fixed, with primary
     * left for the StateScope receiver.
     */
    constructor(lifecycle: LifecycleTracker?, effect: EffectBlock?, completion: CoroutineContinuation?) : super(2, completion) {
        kind = 7
        secondary = lifecycle
        fixed = effect
    }

    /**
     * Fixed-kind constructor for kind 6: flow source in primary and handler in fixed, with
     * secondary left for the receiver scope that create stores there.
     */
    constructor(source: FlowSource?, handler: ItemHandler?, completion: CoroutineContinuation?) : super(2, completion) {
        kind = 6
        primary = source
        fixed = handler
    }

    /**
     * General two-value constructor: the values go to secondary and fixed, and primary stays null
     * until create or the body sets it. Kind 5 also uses it to build its inner kind-4 instance.
     */
    constructor(second: Any?, third: Any?, completion: CoroutineContinuation?, kind: Byte) : super(2, completion) {
        this.kind = kind
        secondary = second
        fixed = third
    }

    /**
     * General three-value constructor for kinds whose body needs no receiver, such as 0, 1, 2, 8,
     * 17 and 24 and the last branch. Kind 5 also uses it.
     */
    constructor(first: Any?, second: Any?, third: Any?, completion: CoroutineContinuation?, kind: Byte) : super(2, completion) {
        this.kind = kind
        primary = first
        secondary = second
        fixed = third
    }
}
