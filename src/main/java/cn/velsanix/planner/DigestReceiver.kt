/*
 * Handles the daily and weekly briefing alarms. onReceive passes the work to one background
 * thread, deliver decides whether to post and stamps the cycle, and schedule re-arms both alarms
 * for their next occurrence. Each alarm is a broadcast that carries the hashed active space, a
 * week flag and the due instant. deliver rejects it unless all three still agree with the current
 * state and settings. deliver runs under the companion's lock, so two broadcasts cannot both pass
 * the delivered check before one of them stamps.
 */
package cn.velsanix.planner

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.ZonedDateTime
import java.util.concurrent.Executors

/** Posts the daily and weekly briefing notifications and re-arms their alarms. */
class DigestReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as ShishiApp
        // goAsync keeps the broadcast alive until finish. The finally block calls finish even when
        // deliver or schedule throws.
        val pending = goAsync()
        pool.execute {
            try {
                deliver(app, intent, ZonedDateTime.now())
                // Re-arming follows every delivery attempt, posted or not, so a rejected or late
                // broadcast still leads to the next alarm being set.
                schedule(app)
            } finally { pending.finish() }
        }
    }

    companion object {
    private const val CHANNEL = "briefing"
    const val DAILY = "cn.velsanix.planner.DAILY"
    const val WEEKLY = "cn.velsanix.planner.WEEKLY"
    // A shared single-thread executor, never one created per intent.
    private val pool = Executors.newSingleThreadExecutor()

    /** Returns whether a notification was actually posted. */
    internal fun deliver(app: ShishiApp, intent: Intent, now: ZonedDateTime): Boolean = synchronized(this) {
        val space = app.member.activeSpace ?: return false
        // A broadcast armed for another space is ignored.
        if (intent.getStringExtra("space") != NoticeFilter.hash(space)) return false
        val week = intent.getBooleanExtra("week", false)
        // Only a delivery within 15 minutes of the armed instant posts.
        val due = intent.getLongExtra("due", 0L)
        if (due <= 0) return false
        // Example: due at 08:00 and delivery at 08:14 gives 840000 ms, which passes. At 08:16 the
        // value is 960000, and any time before 08:00 gives a negative value, so both return false.
        if (now.toInstant().toEpochMilli() - due !in 0..15 * 60_000) return false
        // The armed instant must be today and still be the next occurrence
        // under the stored settings.
        val alarmed = Instant.ofEpochMilli(due).atZone(now.zone)
        if (alarmed.toLocalDate() != now.toLocalDate()) return false
        val schedule = app.member.settings(space).digest
        // Asking for the next occurrence from one second before the armed instant must land
        // exactly on that instant. If the settings were edited after arming, the two differ and
        // the stale alarm posts nothing.
        if (schedule.next(alarmed.minusSeconds(1), week) != alarmed) return false
        val date = now.toLocalDate()
        val cycle = schedule.cycle(date, week)
        val local = now.toLocalTime()
        // The checks short-circuit, so renew is called only after quiet hours, earlier delivery
        // and enabled notifications have all passed.
        if (schedule.quiet(local) || app.member.delivered(space, week, cycle) ||
            !app.getSystemService(NotificationManager::class.java).areNotificationsEnabled() ||
            !app.member.renew(space, Benefit.BRIEF)) return false
        val rows = app.store.all(space).map { it.read() }
        val digest = Schedule.brief(rows, now, week)
        // Re-check space, settings and access right before posting and stamping.
        if (digest.empty || space != app.member.activeSpace ||
            schedule != app.member.settings(space).digest ||
            !app.member.allows(space, Benefit.BRIEF) || !send(app, digest, week, schedule.hide)) return false
        // The cycle is stamped only after a successful send, so a failed post leaves it open for
        // another attempt.
        app.member.stamp(space, week, cycle)
        return true
    }

    /**
     * Request code 310 for weekly and 311 for daily keeps the two alarms apart. Extras take no
     * part in PendingIntent matching, so a token built with due 0 still matches and cancels an
     * armed one. FLAG_UPDATE_CURRENT replaces the stored extras.
     */
    private fun token(app: ShishiApp, week: Boolean, due: Long = 0): PendingIntent = PendingIntent.getBroadcast(app,
        if (week) 310 else 311,
        Intent(app, DigestReceiver::class.java).putExtra("space", NoticeFilter.hash(app.member.activeSpace ?: ""))
            .putExtra("week", week).putExtra("due", due),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun cancel(app: ShishiApp) {
        listOf(false, true).forEach {
            app.getSystemService(AlarmManager::class.java).cancel(token(app, it))
            // The notification ids reuse 310 and 311, the same ids that send posts under.
            app.getSystemService(NotificationManager::class.java).cancel(if (it) 310 else 311)
        }
    }

    fun schedule(app: ShishiApp): Boolean {
        val space = app.member.activeSpace ?: return false
        val schedule = app.member.settings(space).digest
        if (!app.member.allows(space, Benefit.BRIEF) ||
            !app.getSystemService(NotificationManager::class.java).areNotificationsEnabled() ||
            app.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        val manager = app.getSystemService(AlarmManager::class.java)
        val now = ZonedDateTime.now()
        return runCatching {
            for (week in listOf(false, true)) {
                // Cancel the previous token before re-registering so an edit
                // never doubles a briefing.
                manager.cancel(token(app, week))
                // A null next means that kind has no occurrence, and after the cancel above it
                // stays unarmed.
                val next = schedule.next(now, week) ?: continue
                val due = next.toInstant().toEpochMilli()
                // due travels in the intent so that deliver can check it against the delivery time
                // and the current settings.
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, token(app, week, due))
            }
            true
        }.getOrDefault(false)
    }

    /** Posts the summary. A channel switched off returns false, so the cycle
     *  is not stamped as delivered. */
    private fun send(app: ShishiApp, summary: Digest, week: Boolean, hide: Boolean): Boolean {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Low importance is only the initial level. An existing channel keeps the user's level, so
        // the check below still catches a channel the user has switched off.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "自选简报", NotificationManager.IMPORTANCE_LOW))
        if (manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        val open = PendingIntent.getActivity(app, if (week) 310 else 311,
            Intent(app, MainActivity::class.java).apply {
                action = if (week) WEEKLY else DAILY
            }, PendingIntent.FLAG_IMMUTABLE)
        // hide replaces the counts with generic text and pairs with VISIBILITY_SECRET below.
        val content = if (hide) {
            "点按查看本机安排"
        } else {
            "${summary.planned.size} 项安排 · ${summary.deadlines.size} 项临近截止 · ${summary.pending.size} 项待补时间"
        }
        val notification = Notification.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(if (week) "本周规划" else "今日简报")
            .setContentText(content).setContentIntent(open)
            .setAutoCancel(true).setOnlyAlertOnce(true)
            .setVisibility(if (hide) Notification.VISIBILITY_SECRET else Notification.VISIBILITY_PRIVATE)
            .build()
        // Any exception while posting becomes false, so the cycle is not stamped.
        return runCatching { manager.notify(if (week) 310 else 311, notification); true }.getOrDefault(false)
    }
    }
}
