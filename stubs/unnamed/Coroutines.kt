/*
 * Stand-in for the kotlinx.coroutines names the code uses, each a thin hand-over to kotlinx: the
 * Java-typed context, dispatcher, scope and job wrappers RingService holds, launch for Java
 * (ArrayUtils.launch), and the bridges the state machines call with themselves as the trailing
 * continuation (each starts the real suspend call with startCoroutineUninterceptedOrReturn, so it
 * returns the value or COROUTINE_SUSPENDED and resumes the machine later).
 * In package unnamed, import kotlinx names one by one: a star import loses to these classes.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** A kotlin.coroutines.CoroutineContext as Java holds it. */
open class CoroutineContext(@JvmField val context: kotlin.coroutines.CoroutineContext)

/** A kotlinx CoroutineDispatcher as Java holds it. */
class CoroutineDispatcher(dispatcher: kotlinx.coroutines.CoroutineDispatcher) : CoroutineContext(dispatcher)

object IoDispatcher {
    @JvmField
    val dispatcher = CoroutineDispatcher(kotlinx.coroutines.Dispatchers.IO)
}

/** kotlinx's dispatchers for Kotlin callers (also IoDispatchers and MainDispatchers). */
object DispatcherRegistry {
    @JvmField
    val IO = kotlinx.coroutines.Dispatchers.IO

    @JvmField
    val DEFAULT = kotlinx.coroutines.Dispatchers.Default

    @JvmField
    val MAIN = kotlinx.coroutines.Dispatchers.Main
}

typealias IoDispatchers = DispatcherRegistry
typealias MainDispatchers = DispatcherRegistry

object ContextKeys {
    @JvmField
    val INTERCEPTOR = ContinuationInterceptor
}

object DefaultContext {
    /** A supervisor job, so one failing job does not cancel its siblings. */
    @JvmStatic
    fun newJob(): CoroutineContext = CoroutineContext(SupervisorJob())
}

object CoroutineContexts {
    @JvmStatic
    fun with(first: CoroutineContext, second: CoroutineContext): CoroutineContext =
        CoroutineContext(first.context + second.context)
}

class ServiceScope(override val coroutineContext: kotlin.coroutines.CoroutineContext) : CoroutineScope

object ClipboardFactory {
    @JvmStatic
    fun createScope(context: CoroutineContext): ServiceScope = ServiceScope(context.context)

    @JvmStatic
    fun cancel(scope: CoroutineScope, cause: CancellationException?) = scope.cancel(cause)

    /** AnnotatedString.toClipEntry. */
    fun toClipEntry(text: AnnotatedString) = ClipEntry(android.content.ClipData.newPlainText(null, text.text))
}

interface JobHandle {
    fun cancel(cause: CancellationException?)
}

typealias LaunchedJob = JobHandle

/** A launched kotlinx Job as Java holds it. */
class Job(@JvmField val job: kotlinx.coroutines.Job) : JobHandle {
    override fun cancel(cause: CancellationException?) = job.cancel(cause)
}

object ArrayUtils {
    /** launch$default: a null context or start takes the default; the mask says which. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun launch(
        scope: CoroutineScope,
        context: kotlin.coroutines.CoroutineContext?,
        start: CoroutineStart?,
        block: Function2<*, *, *>,
        mask: Int
    ): Job = Job(
        scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block as suspend CoroutineScope.() -> Unit)
    )

    @JvmStatic
    fun <T> singletonList(element: T): List<T> = listOf(element)
}

/** Starts block with cont as its continuation: its value, or COROUTINE_SUSPENDED and cont resumed later. */
internal fun bridge(cont: Continuation<Any?>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(cont)

object CoroutineUtil {
    @JvmStatic
    fun launchDefault(
        scope: CoroutineScope,
        context: kotlin.coroutines.CoroutineContext?,
        start: CoroutineStart?,
        block: Function2<*, *, *>,
        mask: Int
    ): Job = ArrayUtils.launch(scope, context, start, block, mask)

    @Suppress("UNCHECKED_CAST")
    fun switchContext(context: kotlin.coroutines.CoroutineContext, block: Function2<*, *, *>, cont: Continuation<Any?>): Any? =
        bridge(cont) { withContext(context, block as suspend CoroutineScope.() -> Any?) }

    @Suppress("UNCHECKED_CAST")
    fun coroutineScope(block: Any, cont: Continuation<Any?>): Any? =
        bridge(cont) { kotlinx.coroutines.coroutineScope(block as suspend CoroutineScope.() -> Any?) }

    fun delayMillis(millis: Long, cont: Continuation<Any?>): Any? =
        bridge(cont) { delay(millis) }

    /** newCoroutineContext's fold of a scope's context with an added one. */
    fun combine(
        first: kotlin.coroutines.CoroutineContext,
        second: kotlin.coroutines.CoroutineContext,
        isNewCoroutine: Boolean
    ): kotlin.coroutines.CoroutineContext = first + second

    /** Channel(capacity, onBufferOverflow); the mask defaults onUndeliveredElement. */
    fun channelOf(capacity: Int, mask: Int, overflow: BufferOverflow): Channel<Any?> = Channel(capacity, overflow)

    /** emitAll(producer.channel), which consumes the channel. */
    fun emitAllFrom(target: FlowCollector<Any?>?, producer: ProducerJob, consume: Boolean, cont: Continuation<Any?>): Any? =
        bridge(cont) { target!!.emitAll(producer.channel) }

    /** The combined constraint states, each change once. */
    fun mergeFlows(flow: Flow<Any?>): Flow<Any?> = flow.distinctUntilChanged()

    /** ProducerScope.awaitClose: waits until the producer's channel closes, then runs block. */
    fun awaitClosed(producer: ProducerJob, block: Releasable, cont: Continuation<Any?>): Any? = bridge(cont) {
        try {
            suspendCancellableCoroutine<Unit> { c -> producer.channel.invokeOnClose { c.resume(Unit) } }
        } finally {
            block.release()
        }
    }
}

typealias Delays = CoroutineUtil
typealias ScopeUtil = CoroutineUtil
typealias ContextUtil = CoroutineUtil
typealias ProducerUtil = CoroutineUtil
