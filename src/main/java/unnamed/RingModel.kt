/*
 * What a ring works with: the ringing alarm, the reason it ends, the ring settings, the history of
 * played sounds and a playable stored sound.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.time.ZonedDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** The ringing alarm; id -1 is the test ring, ringtone null while the fallback plays. */
class ActiveAlarm(
    @JvmField val id: Int,
    @JvmField val label: String,
    @JvmField val ringtone: Ringtone?,
    @JvmField val time: ZonedDateTime
)

enum class DismissReason { SNOOZED, DISMISSED, SILENCED }

/** ringMinutes and fadeSeconds of zero or less mean no limit and no fade. */
class RingSettings(
    @JvmField val ringMinutes: Int,
    @JvmField val volumePercent: Int,
    @JvmField val fadeSeconds: Int,
    @JvmField val snoozeMinutes: Int
)

@Serializable
class HistoryEntry(@JvmField val ringtone: Ringtone, @JvmField val playedAt: Long, @JvmField val banned: Boolean)

/**
 * The played-sound history (JSON under "history") and the ring settings, both in the "settings"
 * preferences. Writers of the history hold this object's lock.
 */
class HistoryRepository(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    @JvmField
    val codec = HistoryCodec()

    @JvmField
    val historyState = MutableState2(
        prefs.getString("history", null)?.let { codec.decodeFromString(ListSerializer(HistoryEntry.serializer()), it) }
            ?: emptyList<HistoryEntry>()
    )

    @JvmField
    val settings = SettingsState(
        MutableState2(
            RingSettings(
                prefs.getInt("ring_minutes", 5),
                prefs.getInt("volume_percent", 50),
                prefs.getInt("fade_seconds", 30),
                prefs.getInt("snooze_minutes", 10)
            )
        )
    )
}

/** A stored sound ready to play from its local file. */
class PlayableSound(@JvmField val ringtone: Ringtone, @JvmField val uri: Uri)

typealias RingEvent = PlayableSound

val PlayableSound.ring: Ringtone get() = ringtone

/** A ring-ending action the ring screen has sent and the service has not yet carried out. */
class PendingItem
