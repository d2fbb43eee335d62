/*
 * Waits thirty seconds and then has the ring service advance its queue; kind 1 then also waits until
 * an unplayed sound is stored. It runs on the main thread, where the service's start commands run.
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
        while (kind.toInt() == 1 && ResultUtils.forContext(service).sounds.countUnplayed(service.playedIds) == 0) delay(5000L)
        val attributes = RingService.ringAttributes
        service.advanceQueue()
    }
}
