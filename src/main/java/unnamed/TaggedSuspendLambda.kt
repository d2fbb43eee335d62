/*
 * Runs nineteen suspend lambda bodies from one class, with the byte tag fixed at construction
 * choosing the body. invoke is the entry point: it casts its arguments, gets a fresh instance from
 * create that holds the same captured object and the given continuation, and runs invokeSuspend on
 * it with Unit. For most tags invokeSuspend is a two-step state machine: the first run sets invoked
 * and then starts the captured object's call with the instance itself as continuation, and a later
 * run with invoked set only passes its input to ResultUtils.throwOnFailure. Tag 7 only checks its
 * flag once, tag 10 loops, and tag 18 never suspends.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import androidx.work.CoroutineWorker
import androidx.work.impl.background.systemalarm.RescheduleReceiver

import java.lang.invoke.VarHandle

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Több suspend lambda egy osztályban: a tag dönti el, melyik törzs fut.
class TaggedSuspendLambda : SuspendLambda {
    /**
     * Set once by a constructor and read by invoke, create and invokeSuspend to pick the branch;
     * the shown code handles the values 0 to 18, and every value above 17 takes the tag 18 path.
     */
    val tag: Byte
    /**
     * The object a branch casts and calls. For tag 10 it starts null, create sets it to the scope, and
     * invokeSuspend writes the scope back on every loop turn.
     */
    var captured: Any? = null
    // 7-es és 18-as tagnál a lambda Boolean értéke, máshol az indítás jelzője
    var invoked: Boolean = false

    /**
     * Builds a tag 7 lambda; here invoked carries the caller's Boolean rather than a started
     * marker, so invokeSuspend only checks it.
     */
    constructor(flag: Boolean, owner: ou0?, completion: Continuation<Any?>?) : super(2, completion) {
        this.tag = 7
        this.invoked = flag
        this.captured = owner
    }

    /**
     * General constructor used by create for every tag except 7 and 10; invoked starts false, so the
     * first invokeSuspend call takes the starting branch.
     */
    constructor(capture: Any?, completion: Continuation<Any?>?, tag: Byte) : super(2, completion) {
        this.tag = tag
        this.captured = capture
    }

    /**
     * Builds a tag 10 lambda with captured still null; create must set captured to the scope before
     * invokeSuspend casts it to CoroutineScope.
     */
    constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
        this.tag = 10
    }

    /**
     * Entry point: it never runs the body on this instance, only on the copy made by create or by the
     * constructor. For example, a tag 3 instance called with (scope, cont) gets a new tag 3
     * instance holding the same t60 and cont, and invokeSuspend(unit) runs on that copy.
     */
    override fun invoke(param: Any?, completion: Any?): Any? {
        val unit = Unit
        when (this.tag.toInt()) {
            // Tag 7 must come before the range test, because 7 also falls in 0..17; here the
            // result of invokeSuspend is dropped and unit is returned.
            7 -> {
                val scope = param as CoroutineScope
                (create(completion as Continuation<Any?>, scope) as TaggedSuspendLambda).invokeSuspend(unit)
                return unit
            }
            in 0..17 -> {
                val scope = param as CoroutineScope
                // The result of invokeSuspend is passed through, so the caller sees the suspension
                // marker whenever the started call suspended.
                return (create(completion as Continuation<Any?>, scope) as TaggedSuspendLambda).invokeSuspend(unit)
            }
            else -> {
                // Only tag 18 reaches this branch; the Boolean parameter becomes the invoked flag,
                // which invokeSuspend later reads as the enabled value.
                val enabled = param as Boolean
                val continuation = completion as Continuation<Any?>
                // The copy is built directly rather than through create, with the same Context and the
                // tag fixed at 18.
                val lambda = TaggedSuspendLambda(captured as Context?, continuation, 18)
                lambda.invoked = enabled
                lambda.invokeSuspend(unit)
                return unit
            }
        }
    }

    /**
     * Copies this lambda's captured object into a new instance with the same tag and the given
     * continuation; value is ignored except by tags 10 and 18.
     */
    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        when (this.tag.toInt()) {
            0 -> return TaggedSuspendLambda(captured as im?, completion, 0)
            1 -> return TaggedSuspendLambda(captured as CoroutineWorker?, completion, 1)
            2 -> return TaggedSuspendLambda(captured as cv?, completion, 2)
            3 -> return TaggedSuspendLambda(captured as t60?, completion, 3)
            4 -> return TaggedSuspendLambda(captured as x80?, completion, 4)
            5 -> return TaggedSuspendLambda(captured as gk0?, completion, 5)
            6 -> return TaggedSuspendLambda(captured as zh0?, completion, 6)
            // The Boolean flag is carried over too, so the copy's invokeSuspend sees the same flag.
            7 -> return TaggedSuspendLambda(invoked, captured as ou0?, completion)
            8 -> return TaggedSuspendLambda(captured as f71?, completion, 8)
            9 -> return TaggedSuspendLambda(captured as px0?, completion, 9)
            10 -> {
                val lambda = TaggedSuspendLambda(2, completion)
                // For tag 10 the scope arrives as value, not through captured, because the 31
                // constructor leaves captured null.
                lambda.captured = value
                return lambda
            }
            11 -> return TaggedSuspendLambda(captured as a9?, completion, 11)
            12 -> return TaggedSuspendLambda(captured as tn?, completion, 12)
            13 -> return TaggedSuspendLambda(captured as ju?, completion, 13)
            14 -> return TaggedSuspendLambda(captured as TextFieldSelectionManager?, completion, 14)
            15 -> return TaggedSuspendLambda(captured as ua0?, completion, 15)
            16 -> return TaggedSuspendLambda(captured as f22?, completion, 16)
            17 -> return TaggedSuspendLambda(captured as b62?, completion, 17)
            else -> {
                val lambda = TaggedSuspendLambda(captured as Context?, completion, 18)
                // The cast throws if value is not a Boolean.
                lambda.invoked = value as Boolean
                return lambda
            }
        }
    }

    override fun invokeSuspend(input: Any?): Any? {
        // Defaults to unit; a branch replaces it only with the suspension marker or with the
        // result of the call it starts.
        var result: Any? = Unit
        // Filled only by the tag 14 branch.
        var copied: AnnotatedString? = null
        when (this.tag.toInt()) {
            0 -> {
                val target = captured as im
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                // A repeat run after the call suspended: only the input is checked and unit is
                // returned.
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    // When target.v is set, target.u.p(1) runs before the call to target.u.m.
                    if (target.v) {
                        target.u.p(1)
                    }
                    val source = target.u
                    val argument = target.x
                    // Set before the call, so a resume that arrives while the call is still
                    // running already takes the repeat branch.
                    invoked = true
                    if (source.m(argument, this) === suspended) {
                        result = suspended
                    }
                }
                return result
            }
            1 -> {
                var value = input
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(value)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        value = null
                    }
                } else {
                    ResultUtils.throwOnFailure(value)
                    val target = captured as CoroutineWorker
                    invoked = true
                    // Tags 1, 9 and 12 return whatever the started call returns, not unit.
                    value = target.b(this)
                    if (value === suspended) {
                        value = suspended
                    }
                }
                return value
            }
            2 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val firstRef = Ref()
                    val secondRef = Ref()
                    val thirdRef = Ref()
                    val target = captured as cv
                    val queue = target.s.a
                    // A task object is built holding three new Ref values and the cv target, then
                    // handed to nq1.k with this lambda.
                    val task = mk(2.toByte())
                    task.f = firstRef
                    task.g = secondRef
                    task.h = thirdRef
                    task.i = target
                    // Keeps the task field stores ordered before the stores that follow, including
                    // the one that puts the task in the queue, so anyone who finds the task there
                    // sees its fields already set.
                    VarHandle.storeStoreFence()
                    invoked = true
                    nq1.k(queue, task, this)
                    // This branch returns the suspension marker on every first run, whatever nq1.k
                    // does; the result arrives only through a later resume.
                    result = suspended
                }
                return result
            }
            3 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val target = captured as t60
                    invoked = true
                    val callResult = target.a(t11.e, this)
                    // Returns the marker only when target.a returned it; any other value is
                    // replaced by unit.
                    if ((if (callResult !== suspended) result else callResult) === suspended) {
                        result = suspended
                    }
                }
                return result
            }
            4 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val target = captured as x80
                    invoked = true
                    if (vj0.r(target, null, this) === suspended) {
                        result = suspended
                    }
                }
                return result
            }
            5 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val target = captured as gk0
                    invoked = true
                    if (target.a(this) === suspended) {
                        result = suspended
                    }
                }
                return result
            }
            6 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val holder = (captured as zh0).f as AnimationState
                    val initial = 0.0f
                    // The spec is built from fixed arguments, and the animation starts from 0.0f.
                    val spec = ComposeCalls.spring(0.0f, 400.0f, 0.5f, 1)
                    invoked = true
                    if (ComposeCalls.animateTo(holder, initial, spec, AnimationFrameCallback(28.toByte()), this) === suspended) {
                        result = suspended
                    }
                }
                return result
            }
            7 -> {
                ResultUtils.throwOnFailure(input)
                // Tag 7 does not suspend: owner.S() runs only when the flag given at construction
                // is false, and unit is always returned.
                if (!invoked) {
                    val owner = captured as ou0
                    owner.S()
                }
                return result
            }
            8 -> {
                val suspended = COROUTINE_SUSPENDED
                // Unlike the other branches, the input is checked before the invoked test, so it
                // is checked on both the first run and a resume.
                ResultUtils.throwOnFailure(input)
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (!wasInvoked) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    invoked = true
                    // First run: starts a delay of 180 ms. If that call suspends, the marker is
                    // returned, and h(-1) runs on the later resume, when invoked is already set.
                    if (CoroutineUtil.delayMillis(180L, this) === suspended) {
                        return suspended
                    }
                }
                (captured as f71).h(-1)
                return result
            }
            9 -> {
                var value = input
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(value)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        value = null
                    }
                } else {
                    ResultUtils.throwOnFailure(value)
                    val source = (captured as px0).i
                    invoked = true
                    // A ScopedSourceLambda of the px0 source (tag 14) goes to coroutineScope, and that
                    // call's value becomes the result.
                    value = CoroutineUtil.coroutineScope(ScopedSourceLambda(source, null, 14.toByte()), this)
                    if (value === suspended) {
                        value = suspended
                    }
                }
                return value
            }
            10 -> {
                val scope = captured as CoroutineScope
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                // Both the first run and a resume enter the loop, so a resume simply starts the
                // next turn.
                if (!wasInvoked || wasInvoked) {
                    ResultUtils.throwOnFailure(input)
                    var step: zd0
                    var context: CoroutineContext
                    // addig ismétli, amíg a scope aktív, vagy a hívás fel nem függeszt
                    do {
                        // The loop ends and unit is returned once the scope's context is no longer
                        // active; this is the only way out that does not suspend.
                        if (!scope.coroutineContext.isActive) {
                            return result
                        }
                        step = zd0(18.toByte())
                        captured = scope
                        invoked = true
                        // The lambda's own context, that of its completion.
                        context = this.context
                    } while (ComposeCalls.monotonicFrameClock(context).withFrameNanos(step, this) !== suspended)
                    return suspended
                }
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            11 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val holder = (captured as a9).z
                    val zero = 0.0f
                    invoked = true
                    // Passes this lambda first and 0.0f second, the reverse order of the other
                    // calls.
                    if (holder.f(this, zero) === suspended) {
                        result = suspended
                    }
                }
                return result
            }
            12 -> {
                var value = input
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(value)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        value = null
                    }
                } else {
                    ResultUtils.throwOnFailure(value)
                    val target = captured as tn
                    invoked = true
                    value = target.j0(this)
                    if (value === suspended) {
                        value = suspended
                    }
                }
                return value
            }
            13 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val target = captured as ju
                    invoked = true
                    if (target.a(this) === suspended) {
                        result = suspended
                    }
                }
                return result
            }
            14 -> {
                val target = captured as TextFieldSelectionManager
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    // Editing happens only when all three checks pass: the selection is not collapsed,
                    // the field is editable and its source is not a password transformation.
                    // Otherwise nothing changes and unit is returned.
                    if (!TextRange.collapsed(target.value.selection) && target.editable &&
                        target.source !is PasswordVisualTransformation
                    ) {
                        // Taken from target.value before the value is replaced, and later used to
                        // build the clip.
                        copied = ComposeCalls.selectedText(target.value)
                        // Both pieces are read with the length of the same text, from
                        // target.value.
                        val before = ComposeCalls.textBeforeSelection(target.value, target.value.text.length)
                        val after = ComposeCalls.textAfterSelection(target.value, target.value.text.length)
                        val builder = AnnotatedStringBuilder(before)
                        builder.append(after)
                        val remaining = builder.toAnnotatedString()
                        val cursor = TextRange.min(target.value.selection)
                        // The new value pairs the joined text with a range from MathUtils.span whose
                        // start and end are both the position from TextRange.min; for example, a
                        // position of 5 gives the range (5, 5).
                        val newValue =
                            TextFieldSelectionManager.createTextFieldValue(remaining, MathUtils.span(cursor, cursor))
                        target.onValueChange(newValue)
                        target.setAction(HandleState.None)
                        // This flag is set only when the value was replaced.
                        target.undoManager.forceNextSnapshot = true
                    }
                    if (copied != null) {
                        val clipboard = target.clipboard
                        // A missing clipboard skips the copy step only; the edit above has already
                        // been applied.
                        if (clipboard != null) {
                            val clip = ClipboardFactory.toClipEntry(copied)
                            // Only on this path does invoked become true; the branch never
                            // suspends.
                            invoked = true
                            clipboard.platform.clipboardManager().setPrimaryClip(clip.clipData)
                            if (result === suspended) {
                                result = suspended
                            }
                        }
                    }
                }
                return result
            }
            15 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val target = captured as ua0
                    invoked = true
                    if (target.f(this) === suspended) {
                        result = suspended
                    }
                }
                return result
            }
            16 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val ref = Ref()
                    val target = captured as f22
                    val queue = target.s.a
                    // Same sequence as tag 2, but with a y60 task holding a single Ref and the f22
                    // target.
                    val task = y60(3.toByte())
                    task.f = ref
                    task.g = target
                    VarHandle.storeStoreFence()
                    invoked = true
                    nq1.k(queue, task, this)
                    // As with tag 2, a first run always returns the suspension marker.
                    result = suspended
                }
                return result
            }
            17 -> {
                val suspended = COROUTINE_SUSPENDED
                val wasInvoked = invoked
                if (wasInvoked) {
                    if (wasInvoked) {
                        ResultUtils.throwOnFailure(input)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    ResultUtils.throwOnFailure(input)
                    val target = captured as b62
                    invoked = true
                    if (target.f(this) === suspended) {
                        result = suspended
                    }
                }
                return result
            }
            else -> {
                ResultUtils.throwOnFailure(input)
                // For tag 18 invoked holds the enabled value given through invoke or create, not a
                // started marker.
                val enabled = invoked
                val context = captured as Context
                val packageManager: PackageManager = context.packageManager
                // Passes the package manager, the RescheduleReceiver component in this context,
                // the flag and the helper's log tag, then returns unit without suspending.
                PackageManagerHelper.setComponentEnabled(
                    packageManager, ComponentName(context, RescheduleReceiver::class.java), enabled, PackageManagerHelper.TAG
                )
                return result
            }
        }
    }
}
