/*
 * Checks under Robolectric how the app's broadcasts turn stored alarms into AlarmManager entries,
 * which the tests tell apart by the intent action (FIRE or UPCOMING) and the alarm_id extra. The
 * first test sends the boot broadcast and expects both entries for the enabled alarm only. The
 * second fires the UPCOMING entry, reads the notice it posts and sends its single action. That
 * action moves FIRE one day on, puts UPCOMING two hours before it and removes the notice. After
 * each broadcast the main looper is drained, since receivers run on it.
 */
package org.belreza.weckruf

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.Alarm

/** Rescheduling, the upcoming notice and skipping, each from the broadcast the system sends. */
@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    private val app = RuntimeEnvironment.getApplication() as WeckrufApp
    /**
     * The shadow does not hand entries to the system; it records each one in scheduledAlarms, so
     * the tests read trigger times from there.
     */
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The alarm ids and trigger times of the scheduled entries with this action. */
    private fun entries(action: String) = alarmManager.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == "org.belreza.weckruf.$action" }
        .associate { shadowOf(it.operation).savedIntent.getIntExtra("alarm_id", -1) to it.triggerAtTime }

    /** An alarm three hours from now, clear of any minute boundary. */
    private fun later() = ZonedDateTime.now().plusHours(3)

    @Test
    fun rescheduleSetsEveryEnabledAlarmAgain() {
        val time = later()
        app.alarms().save(Alarm(1, time.hour, time.minute))
        app.alarms().save(Alarm(2, time.hour, time.minute, enabled = false))
        // Saving through alarms() alone schedules nothing; the entries below come only from the
        // boot broadcast.
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Runs the receiver, which Robolectric queues on the main looper rather than calling at
        // once.
        shadowOf(Looper.getMainLooper()).idle()
        // The disabled alarm 2 gets neither a FIRE nor an UPCOMING entry.
        assertEquals(setOf(1), entries("FIRE").keys)
        assertEquals(setOf(1), entries("UPCOMING").keys)
    }

    @Test
    fun upcomingPostsTheNoticeWhoseSkipMovesTheNextRing() {
        // Forces 24-hour format so the notice title reads HH:mm, matching the %02d:%02d check
        // below.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        val time = later()
        // Unlike alarms().save, saveAlarm schedules at once, so the FIRE entry for id 3 already
        // exists.
        app.saveAlarm(Alarm(3, time.hour, time.minute, label = "Work"))
        val first = entries("FIRE").getValue(3)
        // The UPCOMING entry fires as AlarmManager would.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.first { shadowOf(it.operation).savedIntent.action == "org.belreza.weckruf.UPCOMING" })
        shadowOf(Looper.getMainLooper()).idle()
        // The notice for alarm 3 is posted under id 1000003.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1000003)
        assertEquals(String.format("Alarm at %02d:%02d", time.hour, time.minute), notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Work", notice.extras.getString(Notification.EXTRA_TEXT))

        // An unknown id changes nothing.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction("org.belreza.weckruf.SKIP").putExtra("alarm_id", 99))
        shadowOf(Looper.getMainLooper()).idle()
        // The FIRE trigger for alarm 3 is still the one captured before.
        assertEquals(first, entries("FIRE").getValue(3))

        // The notice has exactly one action, the skip, and sending its PendingIntent delivers it
        // as the system would.
        notice.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The expected next ring is the same wall-clock time one day later, computed in the system
        // zone so a clock change is handled too.
        val next = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(first), ZoneId.systemDefault()).plusDays(1)
        assertEquals(next.toInstant().toEpochMilli(), entries("FIRE").getValue(3))
        // UPCOMING sits 2 h (7,200,000 ms) before the moved ring.
        assertEquals(next.toInstant().toEpochMilli() - Duration.ofHours(2).toMillis(), entries("UPCOMING").getValue(3))
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1000003))
    }
}
