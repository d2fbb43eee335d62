/*
 * Logs the failure, waits, and then reports true.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlin.math.min

class UnfinishedWorkCoroutine(private val cause: Throwable, private val attempt: Long) {

        suspend fun run(): Boolean {
            LogTag.get().error(LogTagNames.tag, "Cannot check for unfinished work", cause)
            // The wait grows by 30 seconds per attempt, so attempt 3 waits 90000 ms unless
            // maxDelay is smaller.
            val timeout = min(((attempt * 30000L)), LogTagNames.maxDelay)
            delay(timeout)
            return true
        }
    }
