/*
 * Stand-in for Compose ui and foundation's gesture, interaction and text-input pieces (Google's
 * Maven only) under the names DensityWrapper, ListRefreshCoroutine, PollCoroutine,
 * InvokeSuspendLambda, EnumDispatchCoroutine, ActionDispatcher and ViewAttachment use: Density,
 * pointer events that a PointerScope hands out from a channel (the same event for the Main and then
 * the Final pass), an interaction source on a kotlinx SharedFlow with press interactions, phases,
 * action plans, and an input session that a new attach cancels.
 */
package unnamed

import android.util.Size
import android.util.SizeF
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/** Density: converts dp to px. */
fun interface UnitConverter {
    fun toPx(dp: Float): Float
}

class Flag {
    var value = false
}

/** PointerEventPass. */
enum class DispatchMode { Initial, Main, Final }

/** PointerInputChange: the pointer's id, position, whether it is down now and was before. */
class PathData(
    val id: Long, val x: Float, val y: Float, val pressed: Boolean,
    val previousPressed: Boolean = true, private val consumed: Boolean = false
) {
    fun isConsumed() = consumed
}

/** PointerEvent; type 2 is Release. */
class PointerEvent(val changes: List<PathData>, val type: Int = 0)

class PointerLayout(val size: Size)

/** AwaitPointerEventScope: each event sent to events is seen at the Main pass, then at the Final pass. */
class PointerScope(width: Int, height: Int, private val padding: SizeF = SizeF(0f, 0f)) {
    val layout = PointerLayout(Size(width, height))
    val events = Channel<PointerEvent>(Channel.UNLIMITED)
    private var current: PointerEvent? = null

    suspend fun awaitEvent(mode: DispatchMode): PointerEvent {
        if (mode != DispatchMode.Final || current == null) current = events.receive()
        return current!!
    }

    fun touchPadding() = padding
}

/** changedToUpIgnoreConsumed and isOutOfBounds(size, extendedTouchPadding). */
object ListData {
    fun isUp(change: PathData) = change.previousPressed && !change.pressed

    fun isOutOfBounds(change: PathData, size: Size, padding: SizeF) =
        change.x < -padding.width || change.x > size.width + padding.width ||
            change.y < -padding.height || change.y > size.height + padding.height
}

/** PointerEvent.isPointerUp, and an action's dispatch. */
object EventUtils {
    fun isPointerUp(event: PointerEvent, id: Long) = event.changes.firstOrNull { it.id == id }?.pressed != true

    fun forward(action: Action, context: ActionContext) = action.perform(context)
}

/** PressInteraction.Press at a packed position; Timeout in InvokeSuspendLambda. */
class PressEvent(val position: Long)

typealias Timeout = PressEvent

/** PressInteraction.Release; ReceiverWrapper in InvokeSuspendLambda. */
class ReleaseEvent(val press: PressEvent)

typealias ReceiverWrapper = ReleaseEvent

/** PressInteraction.Cancel. */
class AlternateReceiverWrapper(val press: PressEvent)

/** Offset, boxed. */
class PackedValue(val raw: Long)

/** MutableInteractionSource: interactions on a SharedFlow. */
class ChannelHolder {
    private val flow = MutableSharedFlow<Any>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: Flow<Any> get() = flow

    suspend fun emit(event: Any) = flow.emit(event)

    @JvmName("emitFrom")
    fun emit(event: Any, cont: Continuation<Any?>): Any? = (suspend { emit(event) }).startCoroutineUninterceptedOrReturn(cont)
}

/** The owner of an interaction source (sink). */
class Holder(val sink: ChannelHolder?)

/**
 * collectIsPressedAsState's collector: keeps the presses not yet released or cancelled in items
 * and state.value true while there is one. Press is the only interaction here, so both kinds
 * track presses.
 */
class ChannelTask(kind: Byte) : FlowCollector<Any> {
    lateinit var items: ArrayList<Any>
    lateinit var state: ValueHolder

    override suspend fun emit(value: Any) {
        when (value) {
            is PressEvent -> items.add(value)
            is ReleaseEvent -> items.remove(value.press)
            is AlternateReceiverWrapper -> items.remove(value.press)
        }
        state.value = items.isNotEmpty()
    }
}

object DispatcherHolder {
    val shared = kotlinx.coroutines.Dispatchers.Default
}

enum class PhaseEnum { None, Enter, Exit }

interface PhaseRunner {
    fun enter(state: Holder, id: Int)

    fun exit(state: Holder, id: Int)
}

/** MutableVector: content and size. */
class Plan(val items: Array<Any?>, val size: Int)

class Source

class ActionContext(val source: Source)

fun interface Action {
    fun perform(context: ActionContext)
}

typealias Job2 = Job

/** PlatformTextInputMethodRequest. */
class ViewRequest

/** An input session for request on owner; job is the scope that runs it. */
class ViewCapture(val request: ViewRequest, val owner: ViewAttachment) {
    var job: Job? = null
}

/** The session body: keeps the session open until it is cancelled. */
class ViewBody(owner: ViewAttachment, completion: Continuation<Any?>?, arity: Int) : suspend (ViewCapture) -> Unit {
    override suspend fun invoke(session: ViewCapture) {
        awaitCancellation()
    }
}

/** withSessionCancellingPrevious: cancels the session pending holds, puts this one there and runs body. */
class OpBlock(
    private val session: ViewCapture,
    private val pending: AtomicReference<Any?>?,
    private val body: ViewBody,
    completion: Continuation<Any?>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.job = scope.coroutineContext[Job]
        (pending?.getAndSet(session) as ViewCapture?)?.job?.cancel()
        body(session)
    }
}

/** coroutineScope. */
object ScopeRunner {
    suspend fun run(block: suspend CoroutineScope.() -> Unit) = kotlinx.coroutines.coroutineScope(block)
}
