/*
 * Stand-in for kotlin-stdlib file and collection helpers under the names OddOneOutTask uses (l50
 * deleteRecursively and writeText, om plus), and for kotlinx's MutableStateFlow as nt1.
 */
package unnamed

import java.io.File

object l50 {
    @JvmStatic
    fun P(file: File) = file.deleteRecursively()

    @JvmStatic
    fun R(file: File, text: String) = file.writeText(text)
}

object om {
    @JvmStatic
    fun k0(first: Collection<*>, second: Iterable<*>): ArrayList<Any?> = ArrayList<Any?>(first).apply { addAll(second) }
}

/** MutableStateFlow; i(null, v) is the inlined unconditional set. */
class nt1(initial: Any?) : MutableState2(initial) {
    fun i(expect: Any?, update: Any?): Boolean = if (expect == null) { setValue(update); true } else compareAndSet(expect, update)
}
