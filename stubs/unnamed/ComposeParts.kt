/*
 * Stand-in for the Compose, lifecycle and futures pieces that RingBanCoroutine's library kinds
 * take: Animatable (MotionDriver, MotionController, MotionSpec), a scrollable state with its mutex
 * and the drag plumbing (InteractionState, LockedBlock, ActionHost, ActionRunner, ActionReceiver),
 * produceState and repeatOnLifecycle (StateScope, EffectBlock, LifecycleBlock,
 * RepeatOnLifecycleBody over androidx.lifecycle's Lifecycle, which lifecycle-common serves), a task
 * owner and a session runner, CallbackToFutureAdapter's Completer (CompleterRef over a
 * CompletableFuture), CompletableDeferred (DeferredResult) and a syncer.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MotionSpec(@JvmField val durationMillis: Long)

/** Animatable: an animation takes the spec's duration, then the value is the target. */
class MotionDriver(@Volatile @JvmField var value: Any?) {
    suspend fun animateTo(target: Any?, spec: MotionSpec?) {
        if (spec != null) delay(spec.durationMillis)
        value = target
    }

    companion object {
        /** animateTo$default: the mask defaults the initial velocity and the per-frame block. */
        @JvmStatic
        fun animateWithDefaults(
            driver: MotionDriver, target: Any?, spec: MotionSpec?, initialVelocity: Any?, block: Any?,
            cont: Continuation<Any?>, mask: Int
        ): Any? = bridge(cont) { driver.animateTo(target, spec) }
    }
}

class MotionController(@JvmField val driver: MotionDriver)

/** A scrollable state: active while a scroll runs; scrolls take the mutex one at a time. */
class InteractionState(@JvmField val priority: Int = 0) {
    @JvmField
    val active = ObservableState(false)

    @JvmField
    val mutex = Mutex()
}

/** ScrollScope, the receiver of a scroll block. */
interface ActionScope

typealias LockOwner = ActionScope

/** MutatorMutex.mutateWith's body: runs inner with the owner as receiver while holding the lock. */
class LockedBlock(
    private val owner: LockOwner?,
    private val lock: Mutex,
    private val inner: Invokable2,
    private val priority: Int,
    completion: Continuation<*>?
) : ScopeLambda() {
    @Suppress("UNCHECKED_CAST")
    override suspend fun body(scope: CoroutineScope): Any? = lock.withLock { (inner as suspend (Any?) -> Any?)(owner) }
}

/** NestedScrollScope: takes the deltas of a drag. */
fun interface ActionReceiver {
    fun accept(delta: Any?)
}

/** ScrollingLogic: the running scroll's scope and the receiver its deltas go to. */
class ActionHost(@JvmField val receiver: ActionReceiver) {
    @JvmField
    var scope: ActionScope? = null
}

/** A drag's events: execute hands each delta to the callback until the channel closes. */
class ActionRunner(private val deltas: ReceiveChannel<Any?>) {
    fun execute(callback: PairedCallback, cont: Continuation<Any?>): Any? =
        bridge(cont) { for (delta in deltas) callback.onValue(delta) }
}

/** produceState's scope: the state to produce into and the effect's context. */
class StateScope {
    @JvmField
    var state: ObservableState? = null

    @JvmField
    var context: CoroutineContext = EmptyCoroutineContext
}

/** collectAsStateWithLifecycle's capture: the flow to collect. */
class EffectBlock(@JvmField val flow: Flow<Any?>)

typealias LifecycleTracker = Lifecycle
typealias LifecycleStage = Lifecycle.State

val Lifecycle.state: Lifecycle.State get() = currentState

/** Tag 2: collects the effect's flow into the produced state. */
class LifecycleBlock(
    private val effect: EffectBlock?,
    private val target: StateScope?,
    completion: Continuation<*>?,
    tag: Byte
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = effect!!.flow.collect { target!!.state!!.setValue(it) }
}

/**
 * repeatOnLifecycle(STARTED) on the main thread: launches the block in scope each time the
 * lifecycle reaches STARTED, cancels it when it falls below, and returns when it is destroyed.
 */
class RepeatOnLifecycleBody(
    private val lifecycle: LifecycleTracker?,
    private val scope: Scope?,
    private val block: LifecycleBlock?,
    completion: Continuation<*>?
) : ScopeLambda() {
    override suspend fun body(outer: CoroutineScope) {
        var job: kotlinx.coroutines.Job? = null
        var observer: LifecycleEventObserver? = null
        try {
            suspendCancellableCoroutine { cont ->
                val mutex = Mutex()
                observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.upTo(Lifecycle.State.STARTED)) {
                        job = scope!!.launch { mutex.withLock { coroutineScope { block!!.invoke(this) } } }
                    } else {
                        if (event == Lifecycle.Event.downFrom(Lifecycle.State.STARTED)) {
                            job?.cancel()
                            job = null
                        }
                        if (event == Lifecycle.Event.ON_DESTROY) cont.resume(Unit)
                    }
                }
                lifecycle!!.addObserver(observer!!)
            }
        } finally {
            job?.cancel()
            observer?.let { lifecycle!!.removeObserver(it) }
        }
    }
}

/** Runs task bodies on its context. */
class TaskRunner(private val context: CoroutineContext) {
    fun run(body: TaskBody, cont: Continuation<Any?>): Any? = bridge(cont) { withContext(context) { body.run() } }
}

class TaskOwner(@JvmField val runner: TaskRunner)

fun interface TaskInput {
    fun applyTo(owner: TaskOwner)
}

/** A task: applies the input to its owner; the bundle is the caller's capture. */
class TaskBody(private val owner: TaskOwner, private val input: TaskInput?, private val bundle: ActionBundle?) {
    fun run() {
        input?.applyTo(owner)
    }
}

typealias RunArgs = Any

/** A session call that never returns normally: it opens the session, then stays until cancelled. */
class ScopedRunner(private val session: (Scope?, RunArgs?) -> Unit) {
    fun run(scope: Scope?, args: RunArgs?, cont: Continuation<Any?>): Any? = bridge(cont) {
        session(scope, args)
        awaitCancellation()
    }
}

/** The adapter's SafeFuture; delegate is the settable future. */
class SafeFuture {
    @JvmField
    val delegate = CompletableFuture<Any?>()
}

/** CallbackToFutureAdapter.Completer: settling the future drops the completer's references. */
class CompleterRef {
    @JvmField
    var tag: Any? = null

    @JvmField
    var future: SafeFuture? = SafeFuture()

    @JvmField
    var cancellation: Any? = null

    @JvmField
    var cancelled = false

    fun set(value: Any?): Boolean = settled(future?.delegate?.complete(value) == true)

    fun setException(error: Throwable): Boolean = settled(future?.delegate?.completeExceptionally(error) == true)

    private fun settled(done: Boolean): Boolean {
        if (done) {
            tag = null
            future = null
            cancellation = null
        }
        return done
    }
}

/** CompletableDeferred: a FailedResult completes it exceptionally. */
class DeferredResult(@JvmField val deferred: CompletableDeferred<Any?> = CompletableDeferred()) {
    fun complete(value: Any?): Boolean =
        if (value is FailedResult) deferred.completeExceptionally(value.cause) else deferred.complete(value)
}

typealias Completable = DeferredResult

/** CompletedExceptionally. */
class FailedResult(@JvmField val cause: Throwable, @JvmField val handled: Boolean)

class SyncSource(@JvmField val config: Any?)

class SyncOptions private constructor(@JvmField val config: Any?) {
    companion object {
        @JvmStatic
        fun from(config: Any?) = SyncOptions(config)
    }
}

typealias SyncTarget = ObservableState

/** Brings the target to the options' configuration. */
class Syncer {
    fun sync(target: SyncTarget?, options: SyncOptions, cont: Continuation<Any?>): Any? =
        bridge(cont) { target?.setValue(options.config) }
}
