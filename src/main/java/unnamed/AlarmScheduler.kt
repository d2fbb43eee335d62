/*
 * Sets the AlarmManager entries of the stored alarms: FIRE at each enabled alarm's next occurrence
 * and UPCOMING two hours before it; a disabled alarm loses both.
 */
package unnamed

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor
import org.belreza.weckruf.AlarmReceiver
import org.belreza.weckruf.ui.MainActivity

class AlarmScheduler(private val context: Context, private val store: AlarmStore) {
    fun reschedule() {
        val manager = context.getSystemService(AlarmManager::class.java)!!
        val now = ZonedDateTime.now()
        for (alarm in store.all()) {
            val fire = broadcast(context, alarm.id, "org.belreza.weckruf.FIRE")
            val upcoming = broadcast(context, alarm.id, "org.belreza.weckruf.UPCOMING")
            manager.cancel(fire)
            manager.cancel(upcoming)
            val next = alarm.nextOccurrence(now) ?: continue
            val at = next.toInstant().toEpochMilli()
            val show = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            manager.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), fire)
            // An alarm less than two hours away gets its notice at once.
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at - UPCOMING_LEAD_MILLIS, upcoming)
        }
    }

    companion object {
        private const val UPCOMING_LEAD_MILLIS = 2 * 60 * 60 * 1000L

        /** A broadcast to AlarmReceiver with the action and alarm id; one per alarm and action. */
        fun broadcast(context: Context, id: Int, action: String): PendingIntent = PendingIntent.getBroadcast(
            context, id, Intent(context, AlarmReceiver::class.java).setAction(action).putExtra("alarm_id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}

object TimeFormatter {
    /** The time of day in the user's 12- or 24-hour format. */
    @JvmStatic
    fun format(context: Context, time: TemporalAccessor): String =
        DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a").format(time)
}
