/*
 * Stand-in for WorkManager's androidx.work.impl.background.systemalarm.RescheduleReceiver: the
 * component WorkManager enables while work is unfinished (TaggedSuspendLambda tag 18) so that a
 * reboot reschedules it. This app's own RescheduleReceiver does the rescheduling it needs, so
 * this one does nothing.
 */
package androidx.work.impl.background.systemalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
