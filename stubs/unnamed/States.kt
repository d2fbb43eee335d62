/*
 * Stand-in for kotlinx's MutableStateFlow and the stdlib's lazy and Ref under the names the code
 * uses: MutableState2 (also ObservableState) keeps its value in a MutableStateFlow that observers
 * collect; SettingsState is the read-only view.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

open class MutableState2(initial: Any?) {
    @JvmField
    val flow = MutableStateFlow(initial)

    open fun getValue(): Any? = flow.value

    open fun setValue(value: Any?) {
        flow.value = value
    }

    fun compareAndSet(expect: Any?, update: Any?): Boolean = flow.compareAndSet(expect, update)
}

typealias ObservableState = MutableState2

object StateFlows {
    @JvmStatic
    fun create(initial: Any?) = MutableState2(initial)
}

/** A read-only view; flow is the state it shows. */
class SettingsState(@JvmField val flow: MutableState2)

object DelayUtils {
    @JvmStatic
    fun readOnly(state: MutableState2) = SettingsState(state)
}

class LazyValue(initializer: () -> Any?) {
    private val lazy = lazy(initializer)

    fun getValue(): Any? = lazy.value
}

class Ref {
    @JvmField
    var value: Any? = null
}

/** A () -> Unit that closes or unregisters something. */
fun interface Releasable {
    fun release()
}
