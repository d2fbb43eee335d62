/*
 * Adds two alarms through MainActivity's time-picker dialog and checks the whole path: the store,
 * the list adapter and the AlarmManager entries. Each alarm must get exactly a FIRE entry at
 * nextOccurrence and an UPCOMING entry 2 h before it.
 */
package org.belreza.weckruf.ui

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import java.time.ZonedDateTime
import org.belreza.weckruf.R
import org.belreza.weckruf.WeckrufApp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun addsTwoAlarmsThatAreStoredAndScheduled() {
        val app = RuntimeEnvironment.getApplication() as WeckrufApp
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (hour in listOf(6, 7)) {
            activity.requireViewById<Button>(R.id.add_alarm).performClick()
            // The dialog the click just opened.
            val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
            dialog.updateTime(hour, 30)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Lets the save and the scheduling posted by the click run before the next alarm is
            // added.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(6 to 30, 7 to 30), app.alarms().all().map { it.hour to it.minute })
        assertEquals(2, activity.requireViewById<ListView>(R.id.alarms).adapter.count)

        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val now = ZonedDateTime.now()
        for (alarm in app.alarms().all()) {
            // Maps action to trigger time for this alarm, so any extra or missing action makes the
            // map compare unequal.
            val entries = scheduled.map { shadowOf(it.operation).savedIntent to it.triggerAtTime }
                .filter { it.first.getIntExtra("alarm_id", -1) == alarm.id }.associate { it.first.action to it.second }
            // For example, an alarm set for 06:30 gives FIRE at its next 06:30 and UPCOMING at
            // 04:30 (2 × 3,600,000 ms earlier).
            val fire = alarm.nextOccurrence(now)!!.toInstant().toEpochMilli()
            assertEquals(mapOf("org.belreza.weckruf.FIRE" to fire, "org.belreza.weckruf.UPCOMING" to fire - 2 * 3600000), entries)
        }
    }
}
