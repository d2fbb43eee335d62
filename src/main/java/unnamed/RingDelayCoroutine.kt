/*
 * Waits thirty seconds and then has the ring service advance its queue. It runs on the main thread,
 * where the service's start commands run.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.belreza.weckruf.RingService

class RingDelayCoroutine(private val service: RingService, private val kind: Byte) : suspend (CoroutineScope) -> Unit {
    constructor(service: RingService, completion: Continuation<*>?, kind: Byte) : this(service, kind)

    override suspend fun invoke(scope: CoroutineScope) = withContext(MainDispatchers.MAIN) { run() }

    suspend fun run() {
        delay(30000L)
        service.advanceQueue()
    }
}
