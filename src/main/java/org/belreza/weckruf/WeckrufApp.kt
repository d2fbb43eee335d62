/*
 * The application: owns the alarm store and its scheduler, the history and settings, the sound,
 * picture and odd-one-out stores, and the scope for work that outlives a component.
 */
package org.belreza.weckruf

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import unnamed.Alarm
import unnamed.AlarmScheduler
import unnamed.ApiSession
import unnamed.CacheFileLoader
import unnamed.HistoryRepository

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

    override fun onCreate() {
        super.onCreate()
        TODO("channels, history, alarms, scheduler")
        // The server session and its stores (network part).
        sounds = ApiSession(this)
        pictures = CacheFileLoader(1)
        odd = CacheFileLoader(0)
        TODO("configure the loaders; enqueue RefillWorker")
    }

    fun alarms(): AlarmStore = TODO()

    fun historyRepository(): HistoryRepository = TODO()

    fun saveAlarm(alarm: Alarm): Unit = TODO()

    fun skipAlarm(id: Int): Unit = TODO()
}
