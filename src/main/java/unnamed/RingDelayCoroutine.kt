/*
 * Waits thirty seconds and then has the ring service advance its queue.
 */
package unnamed

import kotlinx.coroutines.delay
import org.belreza.weckruf.RingService

class RingDelayCoroutine(private val service: RingService, private val kind: Byte) {
    suspend fun run() {
        delay(30000L)
        val attributes = RingService.ringAttributes
        service.advanceQueue()
    }
}
