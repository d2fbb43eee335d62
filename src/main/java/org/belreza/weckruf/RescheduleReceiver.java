/*
 * On any broadcast it receives, it asks the scheduler held by ResultUtils.forContext to
 * reschedule; the action is not checked.
 */
package org.belreza.weckruf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ResultUtils;
import unnamed.AlarmScheduler;
import unnamed.ErrorUtils;

// Re-establishes the alarm schedule when broadcast.
public final class RescheduleReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final AlarmScheduler scheduler = ResultUtils.forContext(context).scheduler;
        // With no scheduler set, the receiver throws rather than rescheduling.
        if (scheduler == null) {
            ErrorUtils.throwUninitialized("scheduler");
            throw null;
        }
        scheduler.reschedule();
    }
}
