/*
 * Stand-in for the Compose Recomposer state and androidx.collection pieces that SyncStoreLambda
 * works on: NativeStore (the recomposer's lock, known and invalidated compositions, pending
 * movable-content entries, removed entries with their states, frame state), FlowSet
 * (MutableScatterSet with its metadata layout: 8 control bytes per word, a byte below 0x80 a full
 * slot, 0x80 an empty one, the top byte of the last scanned word and the whole last word a
 * sentinel), ItemList (MutableObjectList), FrameClock (a MonotonicFrameClock ticking every 16 ms)
 * and FrameBlock (the withFrameNanos body that recomposes and applies the invalidated compositions).
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** ControlledComposition: dispose abandons its changes, reset marks them applied. */
interface Disposable {
    fun dispose()
    fun reset()
}

/** MovableContentStateReference. */
open class Entry

/** MovableContentState. */
open class ItemState

typealias ItemPair = Pair<Any?, Any?>
typealias KeyedMap = HashMap<Any?, Any?>
typealias Counter = AtomicInteger

class StateUpdate(@JvmField val flags: Int)

/** The recomposer's published state. */
class StateHolder {
    @JvmField
    val flow = MutableStateFlow<StateUpdate?>(null)

    fun update(state: StateUpdate) {
        flow.value = state
    }
}

class FrameState {
    @JvmField
    val counter = Counter()

    @JvmField
    val notifier = StateHolder()
}

class NativeStore {
    @JvmField
    val lock = Any()

    /** The compositions the store knows; discard forgets one. */
    @JvmField
    val known = LinkedHashSet<Any?>()

    /** Compositions to recompose in the next frame. */
    @JvmField
    val invalid = ArrayList<Any?>()

    @JvmField
    val pendingEntries = ArrayList<Any?>()

    /** Movable-content entries removed since the last frame; states holds their content. */
    @JvmField
    val changes = ArrayList<Any?>()

    @JvmField
    val states = HashMap<Any?, Any?>()

    @JvmField
    val scopeMaps = ItemPair(KeyedMap(), KeyedMap())

    @JvmField
    val observed = HashSet<Any?>()

    @JvmField
    val frameState = FrameState()

    private val work = Channel<Unit>(Channel.CONFLATED)

    fun discard(composition: Any?) {
        known.remove(composition)
    }

    /** Schedules a composition for the next frame and wakes awaitWork. */
    fun invalidate(composition: Any?) {
        synchronized(lock) { invalid.add(composition) }
        work.trySend(Unit)
    }

    fun hasPendingWork(): Boolean = synchronized(lock) { invalid.isNotEmpty() }

    /** Returns at once when work is pending, else suspends until invalidate. */
    fun awaitWork(cont: Continuation<Any?>): Any? =
        (suspend { if (!hasPendingWork()) work.receive() }).startCoroutineUninterceptedOrReturn(cont)
}

class FlowSet {
    @JvmField
    var elements: Array<Any?> = arrayOfNulls(7)

    @JvmField
    var metadata: LongArray = emptyMetadata(2)

    private var size = 0

    fun add(element: Any?): Boolean {
        for (i in elements.indices) if (isFull(i) && elements[i] == element) return false
        if (size == elements.size) {
            val old = elements
            elements = arrayOfNulls(old.size * 2 + 1)
            metadata = emptyMetadata((elements.size + 9) / 8)
            size = 0
            for (e in old) add(e)
        }
        var i = 0
        while (isFull(i)) i++
        elements[i] = element
        val shift = (i and 7) shl 3
        metadata[i shr 3] = metadata[i shr 3] and (0xffL shl shift).inv() or ((element.hashCode() and 0x7f).toLong() shl shift)
        size++
        return true
    }

    fun clear() {
        metadata = emptyMetadata(metadata.size)
        elements.fill(null)
        size = 0
    }

    private fun isFull(i: Int) = (metadata[i shr 3] shr ((i and 7) shl 3) and 0xffL) < 0x80L
}

private const val EMPTY_GROUP = -0x7f7f7f7f7f7f7f80L

/** Words of empty slots; the last slot word ends in the sentinel byte, the last word is all sentinel. */
private fun emptyMetadata(words: Int) =
    LongArray(words) { if (it < words - 2) EMPTY_GROUP else if (it == words - 2) EMPTY_GROUP or (0xffL shl 56) else -1L }

class ItemList(capacity: Int) {
    @JvmField
    var content: Array<Any?> = arrayOfNulls(capacity)

    @JvmField
    var size = 0

    fun add(element: Any?): Boolean {
        if (size == content.size) content = content.copyOf(maxOf(4, size * 2))
        content[size++] = element
        return true
    }
}

object ItemLists {
    @JvmField
    val EMPTY = ItemList(0)
}

/** MutableScatterSet.wrapIntoSet, held as the state the frame loop passes on. */
object SetWrappers {
    @JvmStatic
    fun wrap(set: FlowSet) = MutableState2(set)
}

/** MonotonicFrameClock: withFrame waits for the next 16 ms frame and runs the block with its time. */
class FrameClock {
    fun withFrame(block: FrameBlock, cont: Continuation<Any?>): Any? =
        (suspend { block.invoke(nextFrame()) }).startCoroutineUninterceptedOrReturn(cont)

    private suspend fun nextFrame(): Long {
        delay(16)
        return System.nanoTime()
    }
}

/**
 * The frame body: takes the invalidated compositions, recomposes them and marks their changes
 * applied, counting the frame. The other sets and lists are the recomposer's scratch space.
 */
class FrameBlock(
    private val store: NativeStore,
    waiters: FlowSet,
    batchSet: FlowSet,
    subscribers: FlowSet,
    pending: FlowSet,
    private val toRecompose: ArrayList<Any?>,
    toInsert: ArrayList<Any?>,
    toApply: ArrayList<Any?>,
    listeners: MutableState2
) {
    fun invoke(frameTimeNanos: Long) {
        synchronized(store.lock) {
            toRecompose.addAll(store.invalid)
            store.invalid.clear()
        }
        store.frameState.counter.incrementAndGet()
        for (composition in toRecompose) (composition as Disposable).reset()
        toRecompose.clear()
    }
}
