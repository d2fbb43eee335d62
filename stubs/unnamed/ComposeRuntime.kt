/*
 * Stand-in for the Compose runtime, ui and Material3 time-picker pieces (Google's Maven only) under
 * the names AmPmLabel, TimePickerSlot, OddOneOutTask kinds 3 and 5 and TaggedSuspendLambda tags 0,
 * 6, 8 and 10 use. No Compose runtime: Composer is a composer that records what is emitted
 * (texts with their style, replace groups, skips, layouts) in log; the rest are plain values, a
 * frame clock in the coroutine context and a small spring animation.
 */
package unnamed

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Composer: records what is emitted in log. */
class Composer(@JvmField val context: Context) {
    val log = ArrayList<Any>()
    var skipping = false
    val locals = HashMap<CompositionLocal, Any?>()

    fun shouldExecute(flags: Int, parametersChanged: Boolean): Boolean = parametersChanged || !skipping

    fun startReplaceGroup(key: Int) {
        log.add("group $key")
    }

    fun endReplaceGroup(isNode: Boolean) {
        log.add("end")
    }

    fun skipToGroupEnd() {
        log.add("skip")
    }

    fun consume(local: CompositionLocal): Any? = if (local in locals) locals[local] else local.default
}

/** RowScope. */
interface RowScope

/** ComposableLambda: (Composer, Int) -> Unit. */
fun interface ComposableLambda : (Any?, Any?) -> Any?

/** CompositionLocal. */
class CompositionLocal(val default: Any?) {
    companion object {
        @JvmField
        val LocalMinimumInteractiveComponentSize = CompositionLocal(Dp(48f))
    }
}

/** Dp, boxed. */
class Dp(@JvmField val value: Float) : Comparable<Dp> {
    override fun compareTo(other: Dp) = value.compareTo(other.value)

    override fun toString() = "$value.dp"

    companion object {
        @JvmStatic
        fun box(value: Float) = Dp(value)
    }
}

/** A size token in dp (the picker's 40 dp component height). */
object gi {
    @JvmStatic
    fun b(): Float = 40f
}

/** A layout with one spacing in dp around its content. */
object v3 {
    @JvmStatic
    fun b(padding: Float, content: ComposableLambda, composer: Composer, changed: Int) {
        composer.log.add("padding $padding")
        content(composer, 0)
    }
}

/** FontWeight. */
data class FontWeight(val weight: Int) {
    companion object {
        @JvmField
        val Bold = FontWeight(700)
    }
}

/** TextStyle; copyDefault is copy$default, of which only fontWeight (mask bit 2) is taken here. */
data class TextStyle(val fontWeight: FontWeight? = null) {
    companion object {
        @JvmStatic
        fun copyDefault(
            style: TextStyle, color: Long, fontSize: Long, fontWeight: FontWeight?, fontStyle: Any?,
            letterSpacing: Long, background: Long, textAlign: Any?, mask: Int
        ): TextStyle = if (mask and 4 == 0) style.copy(fontWeight = fontWeight) else style
    }
}

/** Material3 Text(text, ..., style): records the text and its style. */
object TextKt {
    @JvmStatic
    fun Text(
        text: String, modifier: Any?, color: Long, fontSize: Long, fontStyle: Any?, letterSpacing: Long,
        textDecoration: Any?, textAlign: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean,
        maxLines: Int, minLines: Int, style: TextStyle, composer: Composer, changed: Int, defaults: Int
    ) {
        composer.log.add(text to style)
    }
}

/** MutableState; also ValueHolder. */
class MutableState(var value: Any? = null)

typealias ValueHolder = MutableState

/** FocusRequester. */
class FocusRequester {
    var focusRequested = false

    companion object {
        @JvmStatic
        fun requestFocus(requester: FocusRequester) {
            requester.focusRequested = true
        }
    }
}

/**
 * TimePickerState: hour, minute and the selection (0 hour, 1 minute); h is whether text input is
 * shown, i the hour field's focus. p sets the selection, m settles the selected value.
 */
class TimePickerState(var hour: Int, var minute: Int = 0) {
    @JvmField
    val h = MutableState(false)

    @JvmField
    val i = FocusRequester()
    var selection = 0

    fun p(selection: Int) {
        this.selection = selection
    }

    fun m(value: Int, cont: Continuation<Any?>): Any? = (suspend {
        if (selection == 1) minute = value else hour = value
    }).startCoroutineUninterceptedOrReturn(cont)
}

/** isPm of the time-picker state. */
object TimePickerKt {
    @JvmStatic
    fun isPm(state: TimePickerState) = state.hour >= 12
}

/** The clock dial at the end of a drag: u its state, v autoSwitchToMinute, x the value under the finger. */
class im(val u: TimePickerState, val v: Boolean, val x: Int)

/** The frame clock of a coroutine context (MonotonicFrameClock): withFrameNanos waits for the next 16 ms frame. */
class FrameTicker : CoroutineContext.Element {
    override val key get() = Key
    var frames = 0

    fun withFrameNanos(block: zd0, cont: Continuation<Any?>): Any? = (suspend {
        delay(16)
        frames++
        block(System.nanoTime())
    }).startCoroutineUninterceptedOrReturn(cont)

    companion object Key : CoroutineContext.Key<FrameTicker>
}

/** A frame callback that only waits for the frame. */
class zd0(tag: Byte) : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {}
}

/**
 * A bag of Compose calls: string resources, composable lambdas, the frame clock, springs and their
 * animation, and the text of a field's selection.
 */
object ComposeCalls {
    /** The block as a ComposableLambda. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun rememberComposableLambda(key: Int, block: Any, composer: Composer): ComposableLambda =
        ComposableLambda { c, changed -> (block as (Any?, Any?) -> Any?)(c, changed) }

    /** spring$default: mask bit 0 keeps the default dampingRatio (1, no bounce). */
    fun spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: Float, mask: Int) =
        SpringSpec(if (mask and 1 != 0) 1f else dampingRatio, stiffness, visibilityThreshold)

    /** Animates the state to the target with the spring. */
    fun animateTo(
        state: AnimationState, target: Float, spec: SpringSpec, block: (AnimationState) -> Unit, cont: Continuation<Any?>
    ): Any? = (suspend {
        var velocity = 0f
        val damping = 2 * spec.dampingRatio * sqrt(spec.stiffness)
        while (abs(state.value - target) >= spec.visibilityThreshold || abs(velocity) >= spec.visibilityThreshold) {
            delay(16)
            velocity += (-spec.stiffness * (state.value - target) - damping * velocity) * 0.016f
            state.value += velocity * 0.016f
            block(state)
        }
        state.value = target
        block(state)
    }).startCoroutineUninterceptedOrReturn(cont)

    @JvmStatic
    fun stringResource(id: Int, composer: Composer): String = composer.context.getString(id)

    fun monotonicFrameClock(context: CoroutineContext): FrameTicker =
        context[FrameTicker] ?: throw IllegalStateException("A MonotonicFrameClock is not available in this CoroutineContext.")

    fun selectedText(value: TextValue) =
        AnnotatedString(value.text.substring(TextRange.min(value.selection), StringUtils.end(value.selection)))

    fun textBeforeSelection(value: TextValue, maxChars: Int): AnnotatedString {
        val start = TextRange.min(value.selection)
        return AnnotatedString(value.text.substring(maxOf(0, start - maxChars), start))
    }

    fun textAfterSelection(value: TextValue, maxChars: Int): AnnotatedString {
        val end = StringUtils.end(value.selection)
        return AnnotatedString(value.text.substring(end, minOf(value.text.length, end + maxChars)))
    }
}

/** An animated float. */
class AnimationState(var value: Float)

/** zh0's f holds the animated state. */
class zh0(@JvmField val f: Any?)

/** The per-frame callback of an animation; nothing to do here. */
class AnimationFrameCallback(tag: Byte) : (AnimationState) -> Unit {
    override fun invoke(state: AnimationState) {}
}

/** spring(): dampingRatio, stiffness, visibilityThreshold. */
class SpringSpec(val dampingRatio: Float, val stiffness: Float, val visibilityThreshold: Float)
