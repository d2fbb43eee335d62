/*
 * Covers helpers that dispose compositions held in a NativeStore, and the frame loop lambda built
 * over it. The disposal test mixes lists and FlowSets, putting twelve items in one FlowSet, and
 * checks that disposed items leave store.known while a reset item stays. The frame-loop test
 * starts the loop on a FrameClock, invalidates one composition, waits until the frame notifier
 * publishes, then checks what the frame left behind.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.*
import org.junit.Test

class SyncStoreLambdaTest {
    private class Composition : Disposable {
        var disposed = 0
        var resets = 0
        override fun dispose() { disposed++ }
        override fun reset() { resets++ }
    }

    /**
     * Builds a FlowSet holding the items in order.
     */
    private fun flowSet(vararg items: Any) = FlowSet().apply { items.forEach { add(it) } }

    @Test
    fun disposeAllDisposesDiscardsAndResetsAcrossMetadataWords() {
        val store = NativeStore()
        val listed = Composition()
        val many = List(12) { Composition() }
        val toReset = Composition()
        val late = Composition()
        store.known.addAll(many + listOf(listed, late, toReset))
        val disposeSet = flowSet(*many.toTypedArray())
        val resetSet = flowSet(toReset)
        val first = arrayListOf<Any?>("a")
        // Expected result: listed, the twelve and late are each disposed exactly once, toReset is
        // reset but not disposed, only toReset stays in known, first is emptied and every slot of
        // disposeSet is nulled.
        disposeAll(store, first, arrayListOf("b"), arrayListOf(listed), disposeSet, resetSet, flowSet("x"), flowSet(late))

        assertEquals(listOf(1), (many + listed + late).map { it.disposed }.distinct())
        assertEquals(1, toReset.resets)
        assertEquals(0, toReset.disposed)
        assertEquals(setOf<Any?>(toReset), store.known)
        assertTrue(first.isEmpty())
        assertTrue(disposeSet.elements.all { it == null })
    }

    @Test
    fun drainToMovesThePendingEntries() {
        val store = NativeStore()
        // drainTo leaves the target holding exactly the pending entries, dropping its old content,
        // and empties pending.
        val entries = listOf(Entry(), Entry())
        store.pendingEntries.addAll(entries)
        val target = arrayListOf<Any?>("old")
        drainTo(target, store)
        assertEquals(entries, target)
        assertTrue(store.pendingEntries.isEmpty())
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun frameLoopRunsOneFrameAndWaitsAgain() = runBlocking {
        val store = NativeStore()
        val composition = Composition()
        val removed = Entry()
        store.changes.add(removed)
        store.states[removed] = ItemState()
        store.states[Entry()] = ItemState()
        val loop = SyncStoreLambda(store, null) as suspend CoroutineScope.(FrameClock) -> Unit
        val job = launch { loop(this, FrameClock()) }
        store.invalidate(composition)
        // The loop publishes to the notifier during a frame; the extra 100 ms gives that frame
        // time to finish before the checks.
        withTimeout(2000) { while (store.frameState.notifier.flow.value == null) delay(5) }
        delay(100)
        assertEquals(1, composition.resets)
        assertEquals(0, store.frameState.counter.get())
        // After one frame the composition was reset once, the counter is back at 0, the notifier
        // flags read 15 and both the states map and changes are empty, while the loop stays active
        // for the next invalidation.
        assertEquals(15, store.frameState.notifier.flow.value!!.flags)
        assertTrue(store.states.isEmpty() && store.changes.isEmpty())
        assertTrue(job.isActive)
        job.cancel()
    }
}
