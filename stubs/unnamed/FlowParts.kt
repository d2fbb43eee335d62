/*
 * Stand-in for the kotlinx.coroutines flow and channel pieces and the Compose snapshot pieces that
 * RingBanCoroutine's library kinds use, each a thin hand-over to kotlinx: FlowSource (a flow and
 * its never-ending upstream), FlowConfig (a callbackFlow: collecting runs kind 3, which starts a
 * ProducerJob on a new channel running the config's body, kind 13), ProducerJob (kotlinx's
 * ProducerCoroutine), the byte-tagged blocks and collectors, and the bridges the state machines
 * call with themselves as trailing continuation. SnapshotManager is the global snapshot: a lock,
 * the set of states modified since the last advance, and an advance count that snapshot flows
 * re-read their source on.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

typealias ValueFlow = Flow<Any?>
typealias ValueCollector = FlowCollector<Any?>
typealias EventCollector = FlowCollector<Any?>
typealias FlowCollectorTarget = FlowCollector<Any?>
typealias CompletionHook = Runnable
typealias MessageChannel = Channel<Any?>
typealias MessageIterator = ChannelIterator<Any?>

/** A block kotlinx starts as a suspend CoroutineScope lambda: invoke(scope, continuation) runs body. */
abstract class ScopeLambda : Invokable2 {
    abstract suspend fun body(scope: CoroutineScope): Any?

    @Suppress("UNCHECKED_CAST")
    final override fun invoke(scope: Any?, cont: Any?): Any? =
        bridge(cont as Continuation<Any?>) { body(scope as CoroutineScope) }
}

/** Flow.collect; a null collector drops the values. */
@Suppress("UNCHECKED_CAST")
fun Flow<*>.collect(collector: Any?, cont: Continuation<Any?>): Any? =
    bridge(cont) { (this as Flow<Any?>).collect(collector as FlowCollector<Any?>? ?: FlowCollector {}) }

fun ChannelIterator<Any?>.hasNext(cont: Continuation<Any?>): Any? = bridge(cont) { hasNext() }

fun ReceiveChannel<Any?>.receive(cont: Continuation<Any?>): Any? = bridge(cont) { receive() }

/** The channel's close(cause, cancel); the callers only close (cancel false). */
fun SendChannel<Any?>.close(cause: Throwable?, cancel: Boolean): Boolean = close(cause)

/** A flow and its upstream (an interaction source and its interactions). */
class FlowSource(@JvmField val upstream: Flow<Any?>) : Flow<Any?> by upstream

fun interface ItemHandler {
    fun onItems(items: List<Any?>)
}

object UpstreamFlow {
    fun collectInto(upstream: Flow<Any?>, collector: FlowCollector<Any?>, cont: Continuation<Any?>): Any? =
        bridge(cont) { upstream.collect(collector) }
}

/** Tag 0: keeps each value in the list in first and hands the list to the handler in third. */
class ListCollector(private val tag: Byte) : FlowCollector<Any?> {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        val list = first as ArrayList<Any?>
        list.add(value)
        (third as ItemHandler?)?.onItems(list)
    }
}

/** callbackFlow's ChannelFlow: body runs with the producer as receiver. */
class FlowConfig(
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val overflow: BufferOverflow,
    private val body: Invokable2
) : Flow<Any?> {
    @Suppress("UNCHECKED_CAST")
    suspend fun collectTo(producer: ProducerJob) {
        (body as suspend (Any?) -> Any?)(producer)
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) = coroutineScope {
        (RingBanCoroutine(collector, this@FlowConfig, null, 3.toByte()) as suspend CoroutineScope.() -> Unit)(this)
    }
}

/** ProducerCoroutine: its channel closes when it completes, with the cause when it fails. */
@OptIn(InternalCoroutinesApi::class)
class ProducerJob(context: CoroutineContext, active: Boolean) : AbstractCoroutine<Unit>(context, true, active) {
    lateinit var channel: Channel<Any?>

    @Suppress("UNCHECKED_CAST")
    fun start(mode: CoroutineStart, receiver: ProducerJob, block: Invokable2) =
        start(mode, receiver, block as suspend ProducerJob.() -> Unit)

    override fun onCompleted(value: Unit) {
        channel.close()
    }

    override fun onCancelled(cause: Throwable, handled: Boolean) {
        channel.close(cause)
    }
}

/**
 * Tag 7: a channel flow's producer body (the config collects into the producer). Tag 17: the
 * network request's timeout; without news from the network by then, the producer gets not met.
 */
class ScopedBlock : ScopeLambda {
    private val first: Any?
    private val second: Any?
    private val tag: Byte

    constructor(config: FlowConfig?, completion: Continuation<*>?, tag: Byte) : super() {
        first = config
        second = null
        this.tag = tag
    }

    constructor(controller: NetworkController?, producer: ProducerJob?, completion: Continuation<*>?, tag: Byte) : super() {
        first = controller
        second = producer
        this.tag = tag
    }

    override suspend fun body(scope: CoroutineScope) {
        if (tag.toInt() == 7) {
            (first as FlowConfig).collectTo(scope as ProducerJob)
            return
        }
        val timeout = (first as NetworkController).timeoutMs
        delay(timeout)
        WorkLogger.get().debug(NetworkTags.TAG, "NetworkRequestConstraintController didn't receive neither " +
            "onCapabilitiesChanged nor onLost callback, sending ConstraintsNotMet after $timeout ms")
        (second as ProducerJob).channel.trySend(NotMetState(7))
    }
}

/** A helper job that only waits to be cancelled. */
class IdleBlock(arity: Int, completion: Continuation<*>?) : ScopeLambda() {
    override suspend fun body(scope: CoroutineScope) = awaitCancellation()
}

/**
 * Tag 0: flow { block } with the block in first. Tag 1: combine of the flows in first, met when
 * all are met, else the first state that is not.
 */
class FlowBuilder(private val tag: Byte) : Flow<Any?> {
    @JvmField
    var first: Any? = null

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) =
        if (tag.toInt() == 0) flow(first as suspend FlowCollector<Any?>.() -> Unit).collect(collector)
        else combine(*(first as Array<Flow<Any?>>)) { states -> states.firstOrNull { it !is MetState } ?: MetState.INSTANCE }
            .collect(collector)
}

/**
 * Tag 2: animates the driver in first to each value, launched in the scope in second. Tag 4:
 * hands each state with the work item in second to the listener in first.
 */
class ForwardingCollector(private val tag: Byte) : FlowCollector<Any?> {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    override suspend fun emit(value: Any?) {
        if (tag.toInt() == 2) (second as Scope).launch { (first as MotionDriver).animateTo(value, null) }
        else (first as ConstraintListener?)?.onConstraintsStateChanged(second as WorkItem, value)
    }
}

/** A snapshot state: each write records it in the global snapshot's modified set. */
class SnapshotSource(initial: Any?) {
    @Volatile
    var value: Any? = initial
        set(value) {
            field = value
            synchronized(SnapshotManager.LOCK) {
                val snapshot = SnapshotManager.globalSnapshot
                (snapshot.modified ?: HashSet<Any>().also { snapshot.modified = it }).add(this)
            }
        }
}

/** Tag 9: reads the snapshot source in first. */
class SourceReader(private val tag: Byte) : () -> Any? {
    @JvmField
    var first: Any? = null

    override fun invoke(): Any? = (first as SnapshotSource?)?.value
}

/** snapshotFlow's body: emits the reader's value, and again after each advance that changed it. */
class SnapshotFlowBlock(private val reader: () -> Any?, completion: Continuation<*>?) : suspend (FlowCollector<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>) {
        var last: Any? = this
        SnapshotManager.applied.collect {
            val value = reader()
            if (value != last) {
                last = value
                collector.emit(value)
            }
        }
    }
}

class GlobalSnapshot {
    @JvmField
    var modified: MutableSet<Any>? = null
}

object SnapshotFlags {
    /** Set while a change signal is on its way to the apply loop. */
    @JvmField
    val pending = AtomicBoolean(false)
}

object SnapshotManager {
    @JvmField
    val LOCK = Any()

    @Volatile
    @JvmField
    var globalSnapshot = GlobalSnapshot()

    /** The number of advances. */
    @JvmField
    val applied = MutableStateFlow(0)

    /** Starts a new global snapshot, so its changes become visible to observers. */
    fun advanceGlobal() {
        synchronized(LOCK) { globalSnapshot = GlobalSnapshot() }
        applied.update { it + 1 }
    }
}
