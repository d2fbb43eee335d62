/*
 * Stand-in for the Kotlin compiler's suspend-lambda machinery (kotlin.coroutines.jvm.internal's
 * SuspendLambda and ContinuationImpl, which Kotlin code cannot extend) under the names the
 * hand-written state machines use. One core resumes every machine: it turns the Result into the raw
 * value the machine checks (a failure boxed in Failure), runs one step and resumes its completion
 * unless the step returned the real COROUTINE_SUSPENDED. SuspendLambda (OddOneOutTask,
 * TaggedSuspendLambda), BaseCoroutine (InvokeSuspendLambda, SyncStoreLambda) and BaseSuspendLambda
 * (RingBanCoroutine) are thin bases on it; kotlinx.coroutines starts each of them through its invoke.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart

abstract class LambdaCore(private val parent: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext get() = parent!!.context

    /** Runs the machine one step with the raw result; returns its value or COROUTINE_SUSPENDED. */
    protected abstract fun resumeStep(raw: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val raw = result.fold({ it }, { Failure(it) })
        val out = try {
            resumeStep(raw)
        } catch (t: Throwable) {
            parent!!.resumeWith(Result.failure(t))
            return
        }
        if (out !== COROUTINE_SUSPENDED) parent!!.resumeWith(Result.success(out))
    }
}

/**
 * SuspendLambda as OddOneOutTask and TaggedSuspendLambda extend it: create takes the completion
 * first, invokeSuspend runs one step, and kotlinx starts each through its invoke.
 */
abstract class SuspendLambda(arity: Int, completion: Continuation<Any?>?) : LambdaCore(completion), Function2<Any?, Any?, Any?> {
    abstract fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?>
    abstract fun invokeSuspend(input: Any?): Any?

    override fun resumeStep(raw: Any?): Any? = invokeSuspend(raw)
}

/** SuspendLambda as InvokeSuspendLambda and SyncStoreLambda extend it. */
abstract class BaseCoroutine(arity: Int, completion: Continuation<Any?>?) : LambdaCore(completion) {
    open fun create(completion: Continuation<*>, receiver: Any?): Continuation<*> =
        throw UnsupportedOperationException("create")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeStep(raw: Any?): Any? = invokeSuspend(raw)
}

/** SuspendLambda as RingBanCoroutine extends it. */
abstract class BaseSuspendLambda(arity: Int, completion: CoroutineContinuation?) : LambdaCore(completion) {
    open fun create(completion: CoroutineContinuation?, value: Any?): CoroutineContinuation =
        throw UnsupportedOperationException("create")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeStep(raw: Any?): Any? = invokeSuspend(raw)
}

/** The real kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED. */
object CoroutineMarker {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

typealias CoroutineContinuation = Continuation<Any?>
typealias Invokable = (Any?, Any?) -> Any?
typealias Invokable2 = (Any?, Any?) -> Any?
typealias Invokable3 = (Any?, Any?, Any?) -> Any?
typealias UnitValue = Unit
typealias Scope = CoroutineScope
typealias StartMode = CoroutineStart

val Unit.INSTANCE: Unit get() = this

fun CoroutineScope.context(): CoroutineContext = coroutineContext
