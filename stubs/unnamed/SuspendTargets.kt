/*
 * Stand-in for the library objects that TaggedSuspendLambda's Compose tags (2-5, 7-9, 11-13, 15-17)
 * capture and call with the lambda as trailing continuation. Their library roles are mostly lost
 * to renaming, so each does the plain work its call shape implies: a session that waits in a queue
 * until cancelled (tags 2, 16), Flow.collect (3), cancel-and-join (4), a setter after a delay (8),
 * a scope builder (9), and suspend members whose work is given to them (5, 11-13, 15, 17).
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A queue of sessions (a) that wait there while they run. */
class SessionQueue {
    val a = ArrayList<Any>()
}

class cv(val s: SessionQueue)

class f22(val s: SessionQueue)

/** A session task of tag 2: three refs and its owner. */
class mk(tag: Byte) {
    var f: Ref? = null
    var g: Ref? = null
    var h: Ref? = null
    var i: cv? = null
}

/** A session task of tag 16: one ref and its owner. */
class y60(tag: Byte) {
    var f: Ref? = null
    var g: f22? = null
}

/** Runs a session: queues the task and stays there until cancelled (it never returns). */
object nq1 {
    fun k(queue: ArrayList<Any>, task: Any, cont: Continuation<Any?>): Any? = (suspend {
        queue.add(task)
        try {
            awaitCancellation()
        } finally {
            queue.remove(task)
        }
    }).startCoroutineUninterceptedOrReturn(cont)
}

/** A Flow; a is collect. */
class t60(private val flow: Flow<Any?>) {
    fun a(collector: FlowCollector<Any?>, cont: Continuation<Any?>): Any? =
        (suspend { flow.collect(collector) }).startCoroutineUninterceptedOrReturn(cont)
}

/** t11.e is the collector that drops every value (NopCollector). */
object t11 {
    @JvmField
    val e = FlowCollector<Any?> {}
}

/** A running job. */
class x80(val job: Job)

/** Cancels a job (with the given cause) and waits for it to finish. */
object vj0 {
    fun r(target: x80, cause: java.util.concurrent.CancellationException?, cont: Continuation<Any?>): Any? =
        (suspend {
            target.job.cancel(cause)
            target.job.join()
        }).startCoroutineUninterceptedOrReturn(cont)
}

/** An owner callback. */
fun interface ou0 {
    fun S()
}

/** An index that h sets. */
class f71(var index: Int) {
    fun h(index: Int) {
        this.index = index
    }
}

/** i is the block tag 9 runs in a scope of its own. */
class px0(val i: suspend CoroutineScope.() -> Any?)

/** A suspend lambda running source in the scope it is given. */
class ScopedSourceLambda(private val source: suspend CoroutineScope.() -> Any?, completion: Continuation<Any?>?, tag: Byte) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = source(scope)
}

/** A suspend member whose work is given as body. */
abstract class SuspendCall(private val body: suspend () -> Any?) {
    protected fun call(cont: Continuation<Any?>): Any? = body.startCoroutineUninterceptedOrReturn(cont)
}

class gk0(body: suspend () -> Any?) : SuspendCall(body) {
    fun a(cont: Continuation<Any?>) = call(cont)
}

class ju(body: suspend () -> Any?) : SuspendCall(body) {
    fun a(cont: Continuation<Any?>) = call(cont)
}

class tn(body: suspend () -> Any?) : SuspendCall(body) {
    fun j0(cont: Continuation<Any?>) = call(cont)
}

class ua0(body: suspend () -> Any?) : SuspendCall(body) {
    fun f(cont: Continuation<Any?>) = call(cont)
}

class b62(body: suspend () -> Any?) : SuspendCall(body) {
    fun f(cont: Continuation<Any?>) = call(cont)
}

/** A suspend member taking a float (continuation first). */
class FloatTarget(private val body: suspend (Float) -> Any?) {
    fun f(cont: Continuation<Any?>, value: Float): Any? = (suspend { body(value) }).startCoroutineUninterceptedOrReturn(cont)
}

class a9(val z: FloatTarget)
