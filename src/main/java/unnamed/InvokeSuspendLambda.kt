/*
 * Wraps a Timeout according to variant and emits it once to a Holder's sink as a suspending step;
 * invoke starts a fresh copy bound to the given continuation, and invoked serves as the resume
 * state, so a resumption only rethrows any failure.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class InvokeSuspendLambda(
    val self: Holder,
    val receiver: Timeout,
    completion: Continuation<Any?>?,
    val variant: Byte
) : BaseCoroutine(
    2,
    completion
), Invokable {
    /**
     * Set before emitting, so a resume after a suspended emit goes straight to the finish.
     */
    var invoked: Boolean = false

    override fun create(completion: Continuation<*>, receiver: Any?): Continuation<*> {
        // Ignores the receiver argument; the copy keeps this instance's Holder, Timeout and
        // variant.
        return InvokeSuspendLambda(self, this.receiver, completion as Continuation<Any?>, variant)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p2 as Continuation<Any?>, p1) as InvokeSuspendLambda).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (invoked) {
            if (invoked) {
                ResultUtils.throwOnFailure(result)
            } else {
                ErrorThrower.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        } else {
            ResultUtils.throwOnFailure(result)
            val block = self.sink
            // With no sink, the step finishes at once without emitting or setting invoked.
            if (block != null) {
                // Variants 0 and 1 emit a wrapper, 2 the receiver itself, the rest the alternate wrapper.
                val event: Any = when (variant.toInt()) {
                    0, 1 -> ReceiverWrapper(receiver)
                    2 -> receiver
                    else -> AlternateReceiverWrapper(receiver)
                }
                invoked = true
                if (block.emit(event, this) === suspended) return suspended
            }
        }
        return Unit
    }
}
