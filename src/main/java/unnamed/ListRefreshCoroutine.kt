/*
 * Loops over pointer events, reading each one at the Main pass and then at the Final pass. Along
 * the way it keeps target on the change whose id matches the pointer tracked in source. The loop
 * stops when all pointers are up, when a change is consumed or out of bounds, or when the event
 * type is 2, which also sets flag. It also stops when the tracked pointer lifts and no other
 * pointer is pressed.
 */
package unnamed

class ListRefreshCoroutine(
    private val flag: Flag,
    private val source: Ref,
    private val target: Ref
) {

    suspend fun run(scope: PointerScope) {
        var finished = false
        while (!finished) {
            val request = scope.awaitEvent(DispatchMode.Main)
            if (request.changes.all { ListData.isUp(it) }) {
                finished = true
            }
            if (request.changes.any { it.isConsumed() || ListData.isOutOfBounds(it, scope.layout.size, scope.touchPadding()) }) {
                finished = true
            }
            if (request.type == 2) {
                flag.value = true
                finished = true
            }
            // This is awaited even when an earlier check already set finished, because finished
            // only stops the next iteration.
            val result = scope.awaitEvent(DispatchMode.Final)
            if (result.changes.any { it.isConsumed() }) {
                finished = true
            }
            if (EventUtils.isPointerUp(request, (source.value as PathData).id)) {
                // The tracked pointer is gone: follow another pressed one if there is any
                val match = request.changes.firstOrNull { entry -> entry.pressed }
                if (match != null) {
                    source.value = match
                    target.value = match
                } else {
                    finished = true
                }
            } else {
                // If no change carries the tracked id, target becomes null.
                target.value = request.changes.firstOrNull { entry -> entry.id == (source.value as PathData).id }
            }
        }
    }
}
