/*
 * Stand-in for kotlinx's MutableStateFlow as nt1.
 */
package unnamed

/** MutableStateFlow; i(null, v) is the inlined unconditional set. */
class nt1(initial: Any?) : MutableState2(initial) {
    fun i(expect: Any?, update: Any?): Boolean = if (expect == null) { setValue(update); true } else compareAndSet(expect, update)
}
