/*
 * The ring screen: shows the ringing alarm's label and sound and sends Snooze, Dismiss and Ban to
 * the ring service. When the ring ends it closes through RingBanCoroutine kind 17: at once after
 * the user ended it here, otherwise three seconds later unless a new ring has begun.
 */
package org.belreza.weckruf.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.belreza.weckruf.R
import org.belreza.weckruf.RingService
import unnamed.ActiveAlarm
import unnamed.ArrayUtils
import unnamed.MutableState2
import unnamed.PendingItem
import unnamed.Releasable
import unnamed.RingBanCoroutine

class RingActivity : Activity() {
    private val scope = MainScope()

    /** The Snooze or Dismiss sent here while the ring still went on. */
    private val pending = MutableState2(null)

    /** Set by kind 17 once an action was sent, so the end of the ring closes the screen at once. */
    private val acted = MutableState2(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ring)
        val label = requireViewById<TextView>(R.id.label)
        val sound = requireViewById<TextView>(R.id.sound)
        send(R.id.snooze, "SNOOZE", true)
        send(R.id.dismiss, "DISMISS", true)
        send(R.id.ban, "BAN", false)
        scope.launch {
            RingService.activeAlarmFlow.flow.flow.collect {
                val active = it as ActiveAlarm?
                if (active != null) {
                    label.text = active.label.ifBlank { getString(R.string.alarm) }
                    sound.text = active.ringtone?.name ?: ""
                } else {
                    pending.setValue(null)
                    close()
                }
            }
        }
    }

    private fun send(button: Int, action: String, endsRing: Boolean) = requireViewById<Button>(button).setOnClickListener {
        startService(Intent(this, RingService::class.java).setAction("org.belreza.weckruf.$action"))
        if (endsRing) {
            pending.setValue(PendingItem())
            close()
        }
    }

    private fun close() {
        ArrayUtils.launch(scope, null, null, RingBanCoroutine(Releasable { finish() }, pending, acted, null, 17.toByte()), 3)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
