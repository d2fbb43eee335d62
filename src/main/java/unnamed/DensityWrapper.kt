/*
 * Delegates unit conversion to density and gates callers on a Signal: the mark methods set a flag
 * and release the signal if it is held, and awaitIdle takes the signal and clears both flags.
 */
package unnamed

class DensityWrapper(val density: UnitConverter) : UnitConverter by density {
    val signal = Signal()
    var closed = false
    var inputDone = false

    fun markEnded() {
        inputDone = true
        if (signal.isLocked()) signal.unlock(null)
    }

    fun markCancelled() {
        closed = true
        if (signal.isLocked()) signal.unlock(null)
    }

    suspend fun awaitIdle() {
        signal.lock()
        closed = false
        inputDone = false
    }

    suspend fun awaitClosed(): Boolean {
        // Waits for a release only when neither flag is set yet.
        if (!closed && !inputDone) {
            signal.lock()
            signal.unlock(null)
        }
        return closed
    }
}
