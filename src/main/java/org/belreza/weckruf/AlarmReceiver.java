/*
 * Turns alarm broadcasts into work by action. FIRE starts RingService in the foreground with the
 * RING action and the same alarm id. UPCOMING schedules the upcoming notice for the alarm's next
 * occurrence after now. SKIP passes the id to skipAlarm. Null or unknown actions are ignored.
 */
package org.belreza.weckruf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.ZonedDateTime;

import unnamed.ResultUtils;
import unnamed.Alarm;

// Handles the scheduled alarm broadcasts: fire, upcoming warning and skip.
public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // A missing extra reads as -1, which RingService rings as a test alarm.
        final int alarmId = intent.getIntExtra("alarm_id", -1);
        final String it = intent.getAction();
        if (it != null) {
            switch (it) {
                case "org.belreza.weckruf.FIRE" -> {
                    final Intent start = new Intent(context, RingService.class)
                            .setAction("org.belreza.weckruf.RING")
                            .putExtra("alarm_id", alarmId);

                    context.startForegroundService(start);
                }
                case "org.belreza.weckruf.UPCOMING" -> {
                    final Alarm alarm = ResultUtils.forContext(context).alarms().findAlarm(alarmId);
                    if (alarm != null) {
                        final ZonedDateTime next = alarm.nextOccurrence(ZonedDateTime.now());
                        // An unknown id, or an alarm with no next occurrence, schedules nothing.
                        if (next != null) ResultUtils.scheduleUpcoming(context, alarm, next);
                    }
                }
                case "org.belreza.weckruf.SKIP" -> ResultUtils.forContext(context).skipAlarm(alarmId);
                default -> {}
            }
        }
    }
}
