/*
 * The ring service's small jobs, picked by kind: 22 fades the player in, 23 refills the sound
 * store, 24 silences the ring at the ring-time limit. The service's own state is touched on the
 * main thread only, as its start commands do.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import android.util.Log
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.belreza.weckruf.RingService

class CoroutineBlock(private val first: Any?, private val second: Any?, completion: Continuation<*>?, private val kind: Byte) :
    suspend (CoroutineScope) -> Unit {
    constructor(first: Any?, completion: Continuation<*>?, kind: Byte) : this(first, null, completion, kind)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind.toInt()) {
            // Raises the player to the ring's fade level every 250 ms until full or replaced.
            22 -> withContext(MainDispatchers.MAIN) {
                val service = first as RingService
                val player = (second as Ref).value as MediaPlayer
                while (service.mediaPlayer === player) {
                    delay(250L)
                    if (service.mediaPlayer !== player) break
                    val volume = service.computeFadeVolume()
                    player.setVolume(volume, volume)
                    if (volume >= 1.0F) break
                }
            }
            23 -> try {
                ResultUtils.forContext(first as Context).sounds.refresh()
            } catch (e: Exception) {
                Log.w("RingService", "refill", e)
            }
            24 -> withContext(MainDispatchers.MAIN) {
                delay((first as RingSettings).ringMinutes * 60000L)
                (second as RingService).finishAlarm(DismissReason.SILENCED, true)
            }
        }
    }
}

/** The ring service's lazy system services: kind 0 the AudioManager, kind 1 the Vibrator. */
class LazyInitializer(private val kind: Byte) : () -> Any? {
    @JvmField
    var owner: Context? = null

    override fun invoke(): Any? =
        owner!!.getSystemService(if (kind.toInt() == 0) AudioManager::class.java else Vibrator::class.java)
}

object ServiceUtils {
    /** Removes the ring notification (id 1). */
    @JvmStatic
    fun clearNotification(context: Context) = context.getSystemService(NotificationManager::class.java)!!.cancel(1)
}
