/*
 * Tears down a NativeStore's tracked objects and drives a frame loop over it. SyncStoreLambda's
 * invokeSuspend waits for store work, runs a FrameBlock inside the FrameClock's withFrame, then
 * takes the recorded changes under store.lock and resets frame state. It keeps its locals in
 * fields across suspensions, and label names the step to resume. disposeAll and drainTo work on
 * the same store under the same lock.
 */
package unnamed

import java.util.ArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

fun disposeAll(
  store: NativeStore,
  firstList: ArrayList<*>,
  secondList: ArrayList<*>,
  disposeList: ArrayList<*>,
  disposeSet: FlowSet,
  resetSet: FlowSet,
  clearSet: FlowSet,
  lateDisposeSet: FlowSet
) {
  synchronized(store.lock) {
    firstList.clear()
    secondList.clear()
    // Each item must be Disposable or the cast throws; it is disposed, then discarded from the
    // store.
    for (x in disposeList) {
      (x as Disposable).dispose()
      store.discard(x)
    }
    disposeList.clear()

    // Each metadata word holds 8 control bytes; a byte below 0x80 marks an occupied slot.
    val disposeElements = disposeSet.elements
    val disposeMetadata = disposeSet.metadata
    val disposeLast = disposeMetadata.size - 2
    if (disposeLast >= 0) {
      var i = 0
      while (true) {
        var slot = disposeMetadata[i]
        // The mask holds the top bit of each byte; the test equals it only when every byte has its
        // top bit set and its lowest bit clear, so a word with no occupied slot is skipped.
        if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
          // count is 8 for words before disposeLast and 7 for disposeLast itself, the only index
          // where (i - disposeLast).inv() is negative; with 3 metadata words, word 0 scans 8
          // slots, word 1 scans 7, then the walk ends.
          val count = 8 - ((i - disposeLast).inv() ushr 31)
          for (j in 0 until count) {
            if ((slot and 0xffL) < 128L) {
              // The element index is the word number times 8 plus the byte number, so byte 2 of
              // word 1 is element 10.
              val item = disposeElements[(i shl 3) + j] as Disposable
              item.dispose()
              store.discard(item)
            }
            // Shifts the next control byte into the low 8 bits for the following check.
            slot = slot shr 8
          }
          if (count != 8) {
            break
          }
        }
        if (i == disposeLast) {
          break
        }
        i++
      }
    }
    disposeSet.clear()

    val resetElements = resetSet.elements
    val resetMetadata = resetSet.metadata
    val resetLast = resetMetadata.size - 2
    if (resetLast >= 0) {
      var i = 0
      while (true) {
        var slot = resetMetadata[i]
        if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
          val count = 8 - ((i - resetLast).inv() ushr 31)
          for (j in 0 until count) {
            if ((slot and 0xffL) < 128L) {
              (resetElements[(i shl 3) + j] as Disposable).reset()
            }
            slot = slot shr 8
          }
          if (count != 8) {
            break
          }
        }
        if (i == resetLast) {
          break
        }
        i++
      }
    }
    resetSet.clear()
    clearSet.clear()

    // Late-dispose elements get the same dispose-and-discard pass as disposeSet, after the reset
    // pass.
    val lateElements = lateDisposeSet.elements
    val lateMetadata = lateDisposeSet.metadata
    val lateLast = lateMetadata.size - 2
    if (lateLast >= 0) {
      var i = 0
      while (true) {
        var slot = lateMetadata[i]
        if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
          val count = 8 - ((i - lateLast).inv() ushr 31)
          for (j in 0 until count) {
            if ((slot and 0xffL) < 128L) {
              val item = lateElements[(i shl 3) + j] as Disposable
              item.dispose()
              store.discard(item)
            }
            slot = slot shr 8
          }
          if (count != 8) {
            break
          }
        }
        if (i == lateLast) {
          break
        }
        i++
      }
    }
    lateDisposeSet.clear()
  }
}

fun drainTo(target: ArrayList<Any?>, store: NativeStore) {
  // target is cleared outside the lock, so only pendingEntries is read under it; each entry must
  // be an Entry or the cast throws.
  target.clear()
  synchronized(store.lock) {
    val entries = store.pendingEntries
    for (i in 0 until entries.size) {
      target.add(entries[i] as Entry)
    }
    store.pendingEntries.clear()
  }
}

class SyncStoreLambda(
  val store: NativeStore,
  completion: Continuation<Any?>?,
) : BaseCoroutine(3, completion), Invokable3 {

  /**
   * Ignores p1; p2 becomes the FrameClock and p3 the completion, and the fresh copy starts at
   * label 0.
   */
  override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
    val mf = SyncStoreLambda(store, p3 as Continuation<Any?>)
    mf.flow = p2 as FrameClock
    mf.invokeSuspend(Unit)
    return COROUTINE_SUSPENDED
  }

  /**
   * These fields hold invokeSuspend's locals across a suspension and are restored on resume.
   */
  var flow: FrameClock? = null

  var bufferList: ArrayList<Any?>? = null

  var bufferList2: ArrayList<Any?>? = null

  var bufferList3: ArrayList<Any?>? = null

  var subscribers: FlowSet? = null

  var pending: FlowSet? = null

  var waiters: FlowSet? = null

  var listeners: MutableState2? = null

  var batchSet: FlowSet? = null

  /**
   * Holds 0 before the first run, 1 while suspended in awaitWork and 2 while suspended in
   * withFrame; any other value fails on resume.
   */
  var label: Byte = 0

  override fun invokeSuspend(result: Any?): Any? {
    val flow = this.flow
    val sector = COROUTINE_SUSPENDED
    val bufferList: ArrayList<Any?>
    val bufferList2: ArrayList<Any?>
    val bufferList3: ArrayList<Any?>
    val subscribers: FlowSet
    val pending: FlowSet
    val waiters: FlowSet
    val listeners: MutableState2
    val batchSet: FlowSet
    var step: Int
    // On resume, restore the saved locals and continue at the step matching label, so 1 rechecks
    // for work and 2 processes changes.
    if (label.toInt() != 0) {
      if (label.toInt() != 1 && label.toInt() != 2) {
        ErrorThrower.fail("call to 'resume' before 'invoke' with coroutine")
        return null
      }
      batchSet = this.batchSet!!
      listeners = this.listeners!!
      waiters = this.waiters!!
      pending = this.pending!!
      subscribers = this.subscribers!!
      bufferList3 = this.bufferList3!!
      bufferList2 = this.bufferList2!!
      bufferList = this.bufferList!!
      ResultUtils.throwOnFailure(result)
      step = label.toInt()
    } else {
      ResultUtils.throwOnFailure(result)
      bufferList = ArrayList()
      bufferList2 = ArrayList()
      bufferList3 = ArrayList()
      subscribers = FlowSet()
      pending = FlowSet()
      waiters = FlowSet()
      listeners = SetWrappers.wrap(waiters)
      batchSet = FlowSet()
      step = 0
    }
    // Steps run back to back while calls finish without suspending; the function returns only by
    // suspending or by throwing.
    loop@ while (true) {
      when (step) {
        0 -> {
          synchronized(store.lock) {}
          this.flow = flow
          this.bufferList = bufferList
          this.bufferList2 = bufferList2
          this.bufferList3 = bufferList3
          this.subscribers = subscribers
          this.pending = pending
          this.waiters = waiters
          this.listeners = listeners
          this.batchSet = batchSet
          label = 1
          // If awaitWork completes at once, move straight to step 1; if it suspends, the loop
          // falls through to return the suspension marker.
          if (store.awaitWork(this) !== sector) {
            step = 1
            continue@loop
          }
        }
        1 -> {
          if (store.hasPendingWork()) {
            val frame = FrameBlock(
              store,
              waiters,
              batchSet,
              subscribers,
              pending,
              bufferList,
              bufferList2,
              bufferList3,
              listeners
            )
            this.flow = flow
            this.bufferList = bufferList
            this.bufferList2 = bufferList2
            this.bufferList3 = bufferList3
            this.subscribers = subscribers
            this.pending = pending
            this.waiters = waiters
            this.listeners = listeners
            this.batchSet = batchSet
            label = 2
            // A finished withFrame goes straight to step 2; a suspended one returns, and resuming
            // with label 2 lands there.
            if (flow!!.withFrame(frame, this) !== sector) {
              step = 2
              continue@loop
            }
          } else {
            step = 0
            continue@loop
          }
        }
        else -> {
          // Take the recorded changes under the lock and pair each entry with its removed state.
          val pairs: ItemList = synchronized(store.lock) {
            val changes = store.changes
            if (changes.size != 0) {
              val keys = CollectionUtils.toItemList(changes)
              store.changes.clear()
              val scopeMaps = store.scopeMaps
              (scopeMaps.first as KeyedMap).clear()
              (scopeMaps.second as KeyedMap).clear()
              store.observed.clear()
              val collected = ItemList(keys.size)
              val content = keys.content
              val size = keys.size
              for (idx in 0 until size) {
                val entry = content[idx] as Entry
                // Each changed entry's state is removed from states and paired with the entry, and
                // then the remaining states are cleared.
                val state = store.states.remove(entry)
                collected.add(ItemPair(entry, state))
              }
              store.states.clear()
              collected
            } else {
              ItemLists.EMPTY
            }
          }
          val pairContent = pairs.content
          val pairCount = pairs.size
          for (idx in 0 until pairCount) {
            val pair = pairContent[idx] as ItemPair
            val entry = pair.first as Entry
            val state = pair.second as ItemState
          }
          // The frame counter goes back to 0 and the notifier gets an update before the loop
          // returns to waiting for work.
          val frameState = store.frameState
          (frameState.counter as Counter).set(0)
          (frameState.notifier as StateHolder).update(StateUpdate(15))
          step = 0
          continue@loop
        }
      }
      return sector
    }
  }
}
