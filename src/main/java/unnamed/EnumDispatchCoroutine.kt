/*
 * Walks items in order, passing each element's position as id. Ordinal 1 calls enter, ordinal 2
 * calls exit and ordinal 0 does nothing.
 */
package unnamed

class EnumDispatchCoroutine(
    private val items: Array<PhaseEnum>,
    private val dispatcher: PhaseRunner,
    private val state: Holder
) {
    suspend fun run() {
        var index = 0
        val list = items
        for (phase in list) {
            // Every element advances the counter, including ordinal 0 ones, so ids always equal
            // array positions.
            val id = index++
            val ordinal = phase.ordinal
            when (ordinal) {
                0 -> Unit
                1 -> dispatcher.enter(state, id)
                2 -> dispatcher.exit(state, id)
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
