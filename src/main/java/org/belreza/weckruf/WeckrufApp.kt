/*
 * The application: owns the alarm store and its scheduler, the history and settings, the sound,
 * picture and odd-one-out stores, and the scope for work that outlives a component.
 */
package org.belreza.weckruf

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import unnamed.Alarm
import unnamed.AlarmScheduler
import unnamed.AlarmStore
import unnamed.ApiSession
import unnamed.CacheFileLoader
import unnamed.HistoryRepository
import unnamed.RingDatabase
import unnamed.Signal

class WeckrufApp : Application() {
    @JvmField
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    lateinit var scheduler: AlarmScheduler

    @get:JvmName("sounds")
    lateinit var sounds: ApiSession
        private set
    lateinit var pictures: CacheFileLoader
        private set
    lateinit var odd: CacheFileLoader
        private set
    private lateinit var alarmStore: AlarmStore
    private lateinit var history: HistoryRepository

    /** The database of banned ringtones, opened on first use. */
    val ringDatabase by lazy { RingDatabase(this) }

    override fun onCreate() {
        super.onCreate()
        // The ring channel has no sound of its own: the ring service plays it.
        val ring = NotificationChannel("ring", getString(R.string.channel_ring), NotificationManager.IMPORTANCE_HIGH)
        ring.setSound(null, null)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannels(listOf(
            ring,
            NotificationChannel("upcoming", getString(R.string.channel_upcoming), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("snoozed", getString(R.string.channel_snoozed), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("missed", getString(R.string.channel_missed), NotificationManager.IMPORTANCE_DEFAULT)
        ))
        history = HistoryRepository(this)
        alarmStore = AlarmStore(this)
        scheduler = AlarmScheduler(this, alarmStore)
        // The server session and its stores.
        sounds = ApiSession(this)
        pictures = CacheFileLoader(1)
        odd = CacheFileLoader(0)
        for ((loader, folder) in listOf(pictures to "pictures", odd to "odd")) {
            loader.json = sounds.json
            loader.directory = File(filesDir, folder).apply { mkdirs() }
            loader.session = sounds
            loader.mutex = Signal()
        }
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("refill", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(RefillWorker::class.java, 6, TimeUnit.HOURS).setConstraints(RefillWorker.constraints).build())
    }

    fun alarms(): AlarmStore = alarmStore

    fun historyRepository(): HistoryRepository = history

    /** Stores the alarm, replacing the one with its id, and sets the schedule again. */
    fun saveAlarm(alarm: Alarm) {
        alarmStore.save(alarm)
        scheduler.reschedule()
    }

    /** Leaves out the alarm's next occurrence (a pending snooze goes with it) and drops its notice. */
    fun skipAlarm(id: Int) {
        val alarm = alarmStore.findAlarm(id) ?: return
        val next = alarm.nextOccurrence(ZonedDateTime.now()) ?: return
        getSystemService(NotificationManager::class.java)!!.cancel(1000000 + id)
        saveAlarm(alarm.copy(snoozedUntil = null, skipped = next.toInstant().toEpochMilli()))
    }
}
