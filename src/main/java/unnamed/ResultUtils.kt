/*
 * The app's helper bag: result boxing for the state machines (also reached as Helpers), the
 * application container for a context, and the notices the receivers and the ring service post.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import java.time.ZonedDateTime
import org.belreza.weckruf.R
import org.belreza.weckruf.RingService
import org.belreza.weckruf.WeckrufApp
import org.belreza.weckruf.ui.MainActivity
import org.belreza.weckruf.ui.RingActivity

object ResultUtils {
    /** Throws the exception of a boxed failure; any other value passes. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }

    @JvmStatic
    fun checkResult(result: Any?) = throwOnFailure(result)

    @JvmStatic
    fun createFailure(exception: Throwable): Any = Failure(exception)

    @JvmStatic
    fun failureOf(exception: Throwable): Any = Failure(exception)

    @JvmStatic
    fun forContext(context: Context): WeckrufApp = context.applicationContext as WeckrufApp

    @JvmStatic
    fun database(context: Context): RingDatabase = forContext(context).ringDatabase

    @JvmStatic
    fun unknownReason(reason: Any?): Nothing = throw NoWhenBranchMatchedException()

    /** Posts the notice of the alarm's next ring (id 1000000 + alarm id) with a Skip action. */
    @JvmStatic
    fun scheduleUpcoming(context: Context, alarm: Alarm, next: ZonedDateTime) {
        val skip = AlarmScheduler.broadcast(context, alarm.id, "org.belreza.weckruf.SKIP")
        val notice = Notification.Builder(context, "upcoming")
            .setSmallIcon(R.drawable.ic_alarm)
            .setContentTitle(context.getString(R.string.upcoming_alarm, TimeFormatter.format(context, next)))
            .setContentText(alarm.label.ifBlank { context.getString(R.string.alarm) })
            .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .addAction(action(context, R.string.skip, skip))
            .build()
        context.getSystemService(NotificationManager::class.java)!!.notify(1000000 + alarm.id, notice)
    }

    /** The ongoing ring notification: label, sound, Snooze, Dismiss and (with a sound) Ban; opens the ring screen. */
    @JvmStatic
    fun buildRingNotification(context: Context, label: String, ringtone: Ringtone?): Notification {
        fun send(code: Int, action: String) = PendingIntent.getService(
            context, code, Intent(context, RingService::class.java).setAction("org.belreza.weckruf.$action"), PendingIntent.FLAG_IMMUTABLE
        )
        val builder = Notification.Builder(context, "ring")
            .setSmallIcon(R.drawable.ic_alarm)
            .setContentTitle(label.ifBlank { context.getString(R.string.alarm) })
            .setContentText(ringtone?.name)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, RingActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .addAction(action(context, R.string.snooze, send(1, "SNOOZE")))
            .addAction(action(context, R.string.dismiss, send(2, "DISMISS")))
        if (ringtone != null) builder.addAction(action(context, R.string.ban, send(3, "BAN")))
        return builder.build()
    }

    private fun action(context: Context, text: Int, intent: PendingIntent) =
        Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_alarm), context.getString(text), intent).build()
}

typealias Helpers = ResultUtils
