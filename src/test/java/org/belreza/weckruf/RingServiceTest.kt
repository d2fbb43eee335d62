/*
 * Drives RingService the way the app does: AlarmReceiver's FIRE gives the start intent, and named
 * actions (RING, DISMISS, SNOOZE, BAN) arrive as further start commands on one ServiceController.
 * Sounds are written straight into the sound store's directory as an .mp3 stub and a JSON
 * Ringtone. The tests then check playback, the notices, volume, vibration, the wake lock, history
 * and the alarm's stored state. Time is moved by idling the main looper. Real sleeps come first,
 * because some work runs on an IO scope and posts back. tearDown destroys the service and clears
 * the shared activeAlarmState, so no ring carries into the next test.
 */
package org.belreza.weckruf

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.builtins.ListSerializer
import org.belreza.weckruf.ui.RingActivity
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
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import unnamed.ActiveAlarm
import unnamed.Alarm
import unnamed.HistoryEntry
import unnamed.Helpers
import unnamed.RingSettings
import unnamed.Ringtone

/** RingService from AlarmReceiver's FIRE and its start commands, on sounds stored as ApiSession keeps them. */
@RunWith(RobolectricTestRunner::class)
class RingServiceTest {
    private val app = RuntimeEnvironment.getApplication() as WeckrufApp
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var controller: ServiceController<RingService>? = null
    private val service get() = controller!!.get()
    /**
     * activeAlarmState is shared by RingService and not tied to one instance, hence the reset in
     * tearDown.
     */
    private val ringing get() = RingService.activeAlarmState.getValue() as ActiveAlarm?

    @Before
    fun setUp() {
        // Every MediaPlayer source reports a 60 s length and no preparation delay, so playback
        // starts as soon as it is asked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        // No fade and no ring-time limit unless a test asks for them.
        settings(0)
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
    }

    @After
    fun tearDown() {
        controller?.destroy()
        RingService.activeAlarmState.setValue(null)
    }

    /**
     * The first field is the ring limit in minutes (0 here means none); 50 is the volume
     * percentage that fireRingsTheFirstStoredSound checks.
     */
    private fun settings(ringMinutes: Int) = app.historyRepository().settings.flow.setValue(RingSettings(ringMinutes, 50, 0, 10))

    /**
     * Writes the stub audio and its JSON side by side, named s<id>, which is how the store finds a
     * sound.
     */
    private fun storeSound(id: Int) {
        File(app.sounds.directory, "s$id.mp3").writeText("mp3")
        File(app.sounds.directory, "s$id.json").writeText(app.sounds.json.encodeToString(Ringtone.serializer(), Ringtone(id, "s$id", "/s$id.mp3", -14.0)))
    }

    private fun stored(id: Int) = File(app.sounds.directory, "s$id.json").exists()

    private fun start(intent: Intent) {
        // Reuses one controller, so every command reaches the same service instance, as on a
        // device.
        controller = (controller ?: Robolectric.buildService(RingService::class.java).create()).withIntent(intent).startCommand(0, 1)
    }

    private fun send(action: String) = start(Intent(app, RingService::class.java).setAction("org.belreza.weckruf.$action"))

    /** Fires the alarm through AlarmReceiver and starts the service with the intent it sent. */
    private fun fire(id: Int) {
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java).setAction("org.belreza.weckruf.FIRE").putExtra("alarm_id", id))
        // AlarmReceiver only starts the service, so the intent it sent is taken from the shadow
        // and delivered by hand.
        start(shadowOf(app).nextStartedService)
    }

    /** Lets the jobs started on the IO scope reach the main thread, then moves the clock on. */
    private fun advance(seconds: Long) {
        // About 0.5 s of real time in 5 ms steps, draining the looper each time, so results from
        // IO threads land before the fake clock moves.
        repeat(100) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    private fun playing() = service.currentSound?.ringtone?.name

    @Suppress("UNCHECKED_CAST")
    private fun history() = app.historyRepository().historyState.getValue() as List<HistoryEntry>

    private fun title(id: Int) = notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun fireRingsTheFirstStoredSound() {
        // With a maximum of 7 and the volume at 1, the ring raises the alarm stream to ceil(7 ×
        // 0.5) = 4.
        shadowOf(audio).setStreamMaxVolume(7)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        ShadowSettings.setCanDrawOverlays(true)
        // A snooze time of 1 ms is long past; the ring clears it, as the last assert checks.
        app.saveAlarm(Alarm(1, 7, 0, label = "Work", snoozedUntil = 1L))
        storeSound(1)
        storeSound(2)
        fire(1)
        assertEquals("s1", playing())
        assertTrue(service.mediaPlayer.isPlaying)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Work", title(1))
        assertEquals("s1", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf(1), history().map { it.ringtone.id })
        // 50% of 7, rounded up.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Overlays are allowed, so the ring opens RingActivity.
        assertEquals(RingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(app.alarms().findAlarm(1)!!.snoozedUntil)
    }

    @Test
    fun movesOnEveryThirtySecondsAndWaitsForMoreSounds() {
        app.saveAlarm(Alarm(1, 7, 0))
        storeSound(1)
        storeSound(2)
        fire(1)
        // Each sound plays 30 s: at 29 s s1 is still on, at 31 s s2 is, and s1's files are gone
        // from the store.
        advance(29)
        assertEquals("s1", playing())
        advance(2)
        assertEquals("s2", playing())
        assertFalse(stored(1))
        // None left: the second goes on looping until a new sound is stored.
        advance(60)
        assertEquals("s2", playing())
        storeSound(3)
        advance(40)
        assertEquals("s3", playing())
    }

    @Test
    fun ringWithoutAlarmRingsTheTestLabelWithTheFallback() {
        // RING with no alarm_id rings a test alarm; with no sound stored, currentSound stays null
        // while the player still runs.
        send("RING")
        assertEquals("Test alarm", ringing!!.label)
        assertEquals("Test alarm", title(1))
        assertNull(service.currentSound)
        assertTrue(service.mediaPlayer.isPlaying)
    }

    @Test
    fun disabledOrUnknownAlarmDoesNotRing() {
        app.saveAlarm(Alarm(2, 7, 0, enabled = false))
        storeSound(1)
        // Alarm 2 is disabled and 99 doesn't exist; for both, the service stops without creating a
        // player.
        for (id in listOf(2, 99)) {
            fire(id)
            assertNull(ringing)
            assertNull(service.mediaPlayer)
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test
    fun dismissUndoesTheRingAndDisablesAOneShotAlarm() {
        shadowOf(audio).setStreamMaxVolume(7)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        app.saveAlarm(Alarm(1, 7, 0))
        storeSound(1)
        fire(1)
        send("DISMISS")
        assertNull(ringing)
        assertNull(service.mediaPlayer)
        // Dismiss puts the alarm stream back to the 1 it had before the ring.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The alarm has no days, so dismissing it turns it off.
        assertFalse(app.alarms().findAlarm(1)!!.enabled)
        assertFalse(stored(1))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun snoozeStoresTheSnoozeTimeAndFiresAgainThen() {
        app.saveAlarm(Alarm(5, 7, 0, label = "Work"))
        fire(5)
        val before = System.currentTimeMillis()
        send("SNOOZE")
        val until = app.alarms().findAlarm(5)!!.snoozedUntil!!
        // The snooze is ten minutes, 600,000 ms, checked within a second of the send.
        assertTrue(until - before in 599_000L..601_000L)
        val time = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(until).atZone(ZoneId.systemDefault()))
        // The snooze notice for alarm 5 uses id 2000005.
        assertEquals("Snoozed until $time", title(2000005))
        val fire = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == "org.belreza.weckruf.FIRE" }
        // The single FIRE entry now triggers at the stored snooze time.
        assertEquals(until, fire.triggerAtTime)
    }

    @Test
    fun ringLimitSilencesAndPostsTheMissedNotice() {
        // With a one-minute limit, the ring is still on at 59 s and over at 61 s.
        settings(1)
        app.saveAlarm(Alarm(6, 7, 0, days = (1..7).toSet(), label = "Work"))
        fire(6)
        advance(59)
        assertNotNull(ringing)
        advance(2)
        assertNull(ringing)
        // The missed notice for alarm 6 uses id 3000006; its text ends with the label.
        assertEquals("Missed alarm", title(3000006))
        assertTrue(notifications.getNotification(3000006).extras.getString(Notification.EXTRA_TEXT)!!.endsWith(" · Work"))
        // A repeating alarm stays enabled.
        assertTrue(app.alarms().findAlarm(6)!!.enabled)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun banMarksTheHistoryStoresTheBanAndPlaysTheNext() {
        app.saveAlarm(Alarm(1, 7, 0))
        storeSound(1)
        storeSound(2)
        fire(1)
        send("BAN")
        assertEquals("s2", playing())
        // The banned sound stays in history, marked banned, and the next sound is appended.
        assertEquals(listOf(1 to true, 2 to false), history().map { it.ringtone.id to it.banned })
        assertFalse(stored(1))
        // The ban is stored on the IO dispatcher.
        val db = Helpers.database(app).readableDatabase
        var banned = 0
        // Polls for up to 300 × 10 ms = 3 s, since the insert runs on another thread.
        for (i in 0 until 300) {
            banned = db.rawQuery("SELECT COUNT(*) FROM banned WHERE ringtone_id = ?", arrayOf("1")).use { it.moveToFirst(); it.getInt(0) }
            if (banned == 1) break
            Thread.sleep(10)
        }
        assertEquals(1, banned)
    }

    @Test
    fun historyKeepsTheNewestThirtyWithTheNewEntry() {
        // Seeds a full history of 30 entries, ids 100 to 129.
        app.historyRepository().historyState.setValue((100 until 130).map { HistoryEntry(Ringtone(it, "o$it", "/o$it", -8.0), 0L, false) })
        app.saveAlarm(Alarm(1, 7, 0))
        storeSound(1)
        fire(1)
        // The oldest entry (100) drops out and the new sound 1 goes at the end, keeping 30.
        val expected = (101 until 130).toList() + 1
        assertEquals(expected, history().map { it.ringtone.id })
        // The same list is also saved as JSON in prefs under "history".
        val saved = app.historyRepository().prefs.getString("history", null)!!
        assertEquals(expected, app.historyRepository().codec.decodeFromString(ListSerializer(HistoryEntry.serializer()), saved).map { it.ringtone.id })
    }
}
