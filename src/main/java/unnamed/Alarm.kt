/*
 * A stored alarm and the store that keeps the alarms as JSON in SharedPreferences.
 */
package unnamed

import android.content.Context
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * days holds ISO day numbers (1 = Monday); empty means a one-shot alarm that may ring on any day.
 * snoozedUntil and skipped are epoch milliseconds: the snooze time, and the occurrence to leave out.
 */
@Serializable
data class Alarm(
    @JvmField val id: Int,
    @JvmField val hour: Int,
    @JvmField val minute: Int,
    @JvmField val days: Set<Int> = emptySet(),
    @JvmField val label: String = "",
    @JvmField val enabled: Boolean = true,
    @JvmField val vibrate: Boolean = true,
    @JvmField val snoozedUntil: Long? = null,
    @JvmField val skipped: Long? = null
) {
    /** The Java form of the constructor with defaults; the mask is always the one for these four. */
    constructor(id: Int, hour: Int, minute: Int, label: String, mask: Int) : this(id, hour, minute, label = label)

    /** The next ring strictly after now: a pending snooze, else the next hour:minute on one of the days. */
    fun nextOccurrence(now: ZonedDateTime): ZonedDateTime? {
        if (!enabled) return null
        if (snoozedUntil != null && snoozedUntil > now.toInstant().toEpochMilli()) {
            return ZonedDateTime.ofInstant(Instant.ofEpochMilli(snoozedUntil), now.zone)
        }
        for (i in 0L..14L) {
            val at = ZonedDateTime.of(now.toLocalDate().plusDays(i), LocalTime.of(hour, minute), now.zone)
            if (at.isAfter(now) && (days.isEmpty() || at.dayOfWeek.value in days) && at.toInstant().toEpochMilli() != skipped) return at
        }
        return null
    }

    companion object {
        /** copy$default for Java: field k of the result is alarm's own when bit k of mask is set. */
        @JvmStatic
        fun copy(
            alarm: Alarm, hour: Int, minute: Int, days: Set<Int>?, label: String?, enabled: Boolean,
            vibrate: Boolean, snoozedUntil: Long?, skipped: Long?, mask: Int
        ): Alarm {
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            return Alarm(
                alarm.id,
                if (keep(1)) alarm.hour else hour,
                if (keep(2)) alarm.minute else minute,
                if (keep(3)) alarm.days else days!!,
                if (keep(4)) alarm.label else label!!,
                if (keep(5)) alarm.enabled else enabled,
                if (keep(6)) alarm.vibrate else vibrate,
                if (keep(7)) alarm.snoozedUntil else snoozedUntil,
                if (keep(8)) alarm.skipped else skipped
            )
        }
    }
}

/** The alarms, kept as one JSON list under "alarms"; every change is written at once. */
class AlarmStore(context: Context) {
    private val prefs = context.getSharedPreferences("alarms", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(Alarm.serializer())
    private var alarms: List<Alarm> = prefs.getString("alarms", null)?.let { Json.decodeFromString(serializer, it) } ?: emptyList()

    @Synchronized
    fun all(): List<Alarm> = alarms

    @Synchronized
    fun findAlarm(id: Int): Alarm? = alarms.find { it.id == id }

    @Synchronized
    fun newId(): Int = (alarms.maxOfOrNull { it.id } ?: 0) + 1

    /** Replaces the alarm with the same id, or adds it. */
    @Synchronized
    fun save(alarm: Alarm) {
        alarms = (alarms.filter { it.id != alarm.id } + alarm).sortedBy { it.id }
        prefs.edit().putString("alarms", Json.encodeToString(serializer, alarms)).apply()
    }
}
