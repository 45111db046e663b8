/*
 * Handles both alarm broadcasts and system clock or boot events on a background thread. A shishi
 * URI with an id shows that stored item's alarm. A system event instead reschedules every LOCAL
 * item for the session owner and may re-arm the digest.
 */
package cn.velsanix.planner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors

class AlarmReceiver : BroadcastReceiver() {
    private companion object {
        /**
         * A single thread runs broadcasts one at a time, so rescheduling and showing never
         * overlap.
         */
        val worker = Executors.newSingleThreadExecutor()
    }

    override fun onReceive(context: Context, intent: Intent) {
        val data = intent.data
        if (data?.scheme != "shishi" && intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
            )
        ) return
        // Keeps the broadcast alive past onReceive; finish must always run, hence the finally.
        val result = goAsync()
        val app = context.applicationContext as ShishiApp
        worker.execute {
            try {
                val auth = app.vault.read()
                // An expired session stops all work; no session falls back to the guest account.
                if (auth != null && !auth.valid()) return@execute
                val owner = auth?.userId ?: "guest"
                val id = intent.data?.lastPathSegment
                if (id != null) {
                    app.store.get(owner, id)?.let(app.alarms::show)
                } else {
                    // Only items still in LOCAL state get their alarms re-armed.
                    app.store.all(owner).map(Stored::read).filter { it.state == Status.LOCAL }
                        .forEach(app.alarms::schedule)
                    val brief = app.member.settings(owner).digest
                    // The digest is scheduled only if it is unpaused, daily or weekly is set, and
                    // renew succeeds. Because of short-circuiting, renew runs only after the other
                    // checks pass.
                    if (!brief.paused && (brief.daily || brief.weekly) && app.member.renew(
                            owner,
                            Benefit.BRIEF,
                        )
                    ) DigestReceiver.schedule(app)
                }
            } finally {
                result.finish()
            }
        }
    }
}
