/*
 * The notification listener behind notice capture. A posted notification from an accepted source
 * has its title and text read by core.Parser on one background thread, using the post time as
 * now; candidates that carry any time are handed to Membership.notice for the active space, which
 * checks capture again and stages them in the inbox. Group summaries and ongoing notifications
 * are skipped, and nothing is read while capture is off for that source.
 */
package cn.velsanix.planner

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import cn.velsanix.planner.core.Parser
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Executors

class CaptureService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val app = application as ShishiApp
        val owner = app.member.activeSpace ?: return
        val source = sbn.packageName
        val notification = sbn.notification ?: return
        if (sbn.isOngoing || notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        if (!app.member.capturing(owner, source)) return
        val extras = notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val body = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        val text = listOf(title, body).filter { it.isNotBlank() }.joinToString("\n").take(4000)
        if (text.isBlank()) return
        val key = sbn.key
        val now = Instant.ofEpochMilli(sbn.postTime).atZone(ZoneId.systemDefault())
        pool.execute {
            runCatching {
                // Only candidates with a day, clock, period, all-day flag or date choice are staged;
                // a plain message is no plan.
                val items = Parser.parse(text, now).items.filter {
                    it.day() != null || it.clock() != null || it.period != null || it.allDay || it.dateOptions.isNotEmpty()
                }
                if (items.isNotEmpty()) app.member.notice(owner, source, key, items)
            }
        }
    }

    companion object {
        // One shared thread keeps notices in posting order.
        private val pool = Executors.newSingleThreadExecutor()
    }
}
