/*
 * Forwards each action of the current plan in order, each with a new ActionContext built from the
 * source.
 */
package unnamed

class ActionDispatcher {

    var plan: Plan? = null

    suspend fun dispatch(source: Source) {
        // plan must be set before dispatch; if it is null, the !! throws a NullPointerException.
        val current = plan!!
        val items = current.items
        val count = current.size
        for (i in 0 until count) {
            val action = items[i] as Action
            EventUtils.forward(action, ActionContext(source))
        }
    }
}
