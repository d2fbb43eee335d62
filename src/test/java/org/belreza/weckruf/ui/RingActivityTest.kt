/*
 * Starts RingService for alarm 1 with two stored sounds and opens RingActivity from the intent the
 * service started. Robolectric does not deliver the intents that the screen's buttons send, so
 * press() checks each one's action and passes it to the same service with startId 2. The tests
 * check that the screen follows the ring: the label, the current sound after a ban, and closing on
 * dismiss, either at once or 3 s after the ring ends elsewhere.
 */
package org.belreza.weckruf.ui

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.belreza.weckruf.R
import org.belreza.weckruf.RingService
import org.belreza.weckruf.WeckrufApp
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import unnamed.Alarm
import unnamed.Ringtone

/** The ring screen as RingService opens it, with its buttons' intents handed back to the service. */
@RunWith(RobolectricTestRunner::class)
class RingActivityTest {
    private val app = RuntimeEnvironment.getApplication() as WeckrufApp
    private val main = shadowOf(Looper.getMainLooper())
    private lateinit var service: ServiceController<RingService>
    private lateinit var screen: RingActivity

    @Before
    fun ring() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        ShadowSettings.setCanDrawOverlays(true)
        for (id in 1..2) {
            File(app.sounds.directory, "s$id.mp3").writeText("mp3")
            File(app.sounds.directory, "s$id.json").writeText(app.sounds.json.encodeToString(Ringtone.serializer(), Ringtone(id, "s$id", "/s$id.mp3", -8.0)))
        }
        app.saveAlarm(Alarm(1, 7, 0, label = "Work"))
        val intent = Intent(app, RingService::class.java).setAction("org.belreza.weckruf.RING").putExtra("alarm_id", 1)
        // The intent has alarm_id 1, so the ring shows the alarm's label and its first sound, s1.
        service = Robolectric.buildService(RingService::class.java, intent).create().startCommand(0, 1)
        screen = Robolectric.buildActivity(RingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Delivers what the service posted for the screen to show.
        main.idle()
    }

    @After
    fun tearDown() {
        service.destroy()
        RingService.activeAlarmState.setValue(null)
    }

    private fun text(id: Int) = screen.requireViewById<TextView>(id).text.toString()

    /** Clicks the button and hands the intent it sent to the service. */
    private fun press(button: Int, action: String) {
        screen.requireViewById<Button>(button).performClick()
        val sent = shadowOf(app).nextStartedService
        assertEquals("org.belreza.weckruf.$action", sent.action)
        service.withIntent(sent).startCommand(0, 2)
        main.idle()
    }

    @Test
    fun buttonsDriveTheRingAndTheScreenClosesWithIt() {
        assertEquals("Work", text(R.id.label))
        assertEquals("s1", text(R.id.sound))
        press(R.id.ban, "BAN")
        assertEquals("s2", text(R.id.sound))
        // SNOOZE is only checked as sent and never delivered, so the ring is still on for the
        // dismiss.
        screen.requireViewById<Button>(R.id.snooze).performClick()
        assertEquals("org.belreza.weckruf.SNOOZE", shadowOf(app).nextStartedService.action)
        press(R.id.dismiss, "DISMISS")
        assertTrue(screen.isFinishing)
        // Alarm 1 has no days, so the dismiss turns it off.
        assertFalse(app.alarms().findAlarm(1)!!.enabled)
    }

    @Test
    fun closesThreeSecondsAfterARingEndedElsewhere() {
        // The dismiss reaches the service directly and the screen's buttons play no part.
        service.withIntent(Intent(app, RingService::class.java).setAction("org.belreza.weckruf.DISMISS")).startCommand(0, 2)
        // At 2.9 s the screen is still open; at 3.1 s it is finishing.
        main.idleFor(Duration.ofMillis(2900))
        assertFalse(screen.isFinishing)
        main.idleFor(Duration.ofMillis(200))
        assertTrue(screen.isFinishing)
    }
}
