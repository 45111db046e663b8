/*
 * Arms wake-up alarms for timed local items and posts their reminder notifications, through the
 * Alarms interface for scheduling and cancelling. schedule arms a broadcast to AlarmReceiver at
 * the item's reminder instant. show works out that instant again and posts only inside a 15-minute
 * window after it. The alarm and the notification are both keyed by the item id, so cancel clears
 * both with that id. Every path checks allowed() first, so a denied permission, disabled
 * notifications or a muted channel give no alarm and no notification.
 */
package cn.velsanix.planner

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build

/** Device alarm/notification adapter. Every entry point fails soft when
 *  notifications are not permitted: nothing is scheduled or shown. */
class DeviceAlarms(private val app: ShishiApp) : Alarms {
    private val manager = app.getSystemService(AlarmManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /**
     * The id goes into the data URI, so each item gets its own PendingIntent even though the
     * request code is always 0. The same id yields a matching PendingIntent, which is how cancel
     * finds the alarm that schedule armed.
     */
    private fun pending(id: String): PendingIntent {
        val intent = Intent(app, AlarmReceiver::class.java)
            .setData(Uri.parse("shishi://local/$id"))
        return PendingIntent.getBroadcast(app, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Any exception during the checks counts as not allowed. Before Android 13 the runtime
     * permission is not checked. A channel that does not exist yet has a null importance, which is
     * not IMPORTANCE_NONE, so a missing channel still passes.
     */
    fun allowed(): Boolean = runCatching {
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(app, Manifest.permission.POST_NOTIFICATIONS)) &&
            notifications.areNotificationsEnabled() &&
            (notifications.getNotificationChannel(CHANNEL))?.importance != NotificationManager.IMPORTANCE_NONE
    }.getOrDefault(false)

    override fun cancel(id: String) {
        manager.cancel(pending(id))
        // The tag is the item id and the notification id is always 1, the same pair that show
        // posts under.
        notifications.cancel(id, 1)
    }

    override fun schedule(item: Item): Boolean {
        if (item.target != null || item.done || !allowed()) return false
        val minutes = item.minutes ?: return false
        val reminder = item.value.reminderAt(minutes) ?: return false
        // A reminder at or before now is not armed, so an overdue item returns false instead of
        // firing at once.
        if (reminder <= System.currentTimeMillis()) return false
        return runCatching {
            // The channel must exist before anything can post on it. Creating it again does not
            // reset an importance the user has changed.
            notifications.createNotificationChannel(
                NotificationChannel(CHANNEL, app.getString(R.string.alerts), NotificationManager.IMPORTANCE_DEFAULT))
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder, pending(item.id))
            true
        }.getOrDefault(false)
    }

    fun show(row: Item) {
        if (row.target != null || row.done || !allowed() || row.state != Status.LOCAL) return
        val minutes = row.minutes ?: return
        val reminder = row.value.reminderAt(minutes) ?: return
        // Example: reminder at 09:00 and now 09:10 gives 600000 ms, inside 0..900000, so it posts.
        // At 08:59 the value is negative and at 09:16 it is 960000, so both are skipped.
        if (System.currentTimeMillis() - reminder !in 0..15 * 60_000) return
        val open = PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        notifications.notify(row.id, 1, Notification.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(row.value.title)
            .setContentText(row.value.displayTime())
            .setContentIntent(open)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build())
    }
}

private const val CHANNEL = "todo"
