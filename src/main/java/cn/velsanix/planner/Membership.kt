/*
 * Keeps per-device membership state in one private SharedPreferences file. The active Space id is
 * stored under "space", and per-owner keys hold settings ("settings:"), the notification queue
 * ("queue:") and digest stamps ("week:" / "day:"). Most mutating methods are synchronized and bump
 * the observable changes counter after writing, so Compose readers recompose. Captured
 * notifications enter through notice, which checks capturing before merging them into the inbox;
 * discard and clear rewrite the queue through saveInbox. Switching Space with space, or dropping
 * one with forget, first calls stop, which pauses capture and digests before the stored keys
 * change.
 */
package cn.velsanix.planner

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import cn.velsanix.planner.core.Candidate

/** Per-device membership state: one active Space, its local settings, the staged notification
 *  inbox and the digest delivery stamps.  Notification capture is opt-in and gated per source. */
class Membership(private val app: ShishiApp) {
    private val sp = app.getSharedPreferences("member.local.v1", Context.MODE_PRIVATE)
    private val net = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Names the notification listener service, used both to enable or disable it and to check
     * whether listener access was granted.
     */
    private val component = ComponentName(app, CaptureService::class.java)

    /** The active device Space; switching or removing it clears the cached grant. */
    val activeSpace: String? get() = sp.getString("space", null)

    /**
     * A missing key makes fromJson return null and a malformed value throws; both fall back to a
     * default MemberPrefs, so callers never get null.
     */
    private fun readPrefs(owner: String): MemberPrefs =
        runCatching { json.fromJson(sp.getString("settings:$owner", null), MemberPrefs::class.java) }
            .getOrNull() ?: MemberPrefs()

    fun settings(owner: String): MemberPrefs = readPrefs(owner)

    /** The staging queue, decoding a missing or corrupt value to the empty inbox; entries older than
     *  three days are dropped rather than shown. */
    fun inbox(owner: String): Inbox {
        val box = runCatching { json.fromJson(sp.getString("queue:$owner", null), Inbox::class.java) }
            .getOrNull() ?: Inbox()
        // 259_200_000 ms is three days of 86_400_000 ms. A negative age, from an entry stamped
        // later than the current clock, is dropped too. Only the returned copy is filtered; stale
        // entries stay stored until the next saveInbox.
        val fresh = box.pending.filter {
            val age = System.currentTimeMillis() - it.created
            age in 0L..259_200_000L
        }
        return box.copy(pending = fresh)
    }

    @Synchronized
    fun space(owner: String) {
        // Re-selecting the current Space returns early without writing or bumping changes.
        if (activeSpace == owner) return
        // The outgoing Space is stopped while it is still active, because stop ignores any owner
        // other than activeSpace.
        activeSpace?.let(::stop)
        grant = null
        sp.edit { putString("space", owner) }
        changes++
    }

    @Synchronized
    fun forget(owner: String) {
        // stop runs before the keys are removed because it reads and may resave this owner's
        // settings. The "space" key itself is left unchanged.
        stop(owner)
        sp.edit {
            remove("settings:$owner"); remove("queue:$owner")
            remove("week:$owner"); remove("day:$owner")
        }
        grant = null
        changes++
    }

    @Synchronized
    fun save(owner: String, settings: MemberPrefs) {
        // Writes are allowed only for the active Space; otherwise require throws
        // IllegalArgumentException.
        require(activeSpace == owner)
        val old = readPrefs(owner)
        // Because && binds tighter than ||, only an off-to-on switch of capture needs the benefit,
        // the listener permission and a non-empty source list. Keeping capture on, or turning it
        // off, always passes.
        require(
            !settings.capture || old.capture || allows(owner, Benefit.CAPTURE) && permission() && settings.sources.isNotEmpty()
        )
        sp.edit { putString("settings:$owner", json.toJson(settings)) }
        // The listener is disabled only on an on-to-off transition; enabling it is not done here.
        if (old.capture && !settings.capture) componentEnabled(false)
        changes++
    }

    /** The only writer of the queue. */
    @Synchronized
    private fun saveInbox(owner: String, value: Inbox) {
        sp.edit { putString("queue:$owner", json.toJson(value)) }
        changes++
    }

    /** Throw these notifications away locally and remember their hashes as dismissed. */
    @Synchronized
    fun discard(owner: String, ids: Set<String>) {
        val box = inbox(owner)
        // Ids that are not pending are ignored and add no hash. After distinct, takeLast keeps the
        // newest: for example, 127 stored hashes plus 3 new ones drop the two oldest. Entries
        // older than three days were already filtered out by inbox and are lost on this write.
        val kept = box.pending.filterNot { it.id in ids }
        /* Only the newest 128 dismissed hashes are kept. */
        val dismissed = (box.dismissed + box.pending.filter { it.id in ids }.map { it.hash })
            .distinct().takeLast(128)
        saveInbox(owner, Inbox(kept, dismissed))
    }

    @Synchronized
    fun clear(owner: String) = saveInbox(owner, Inbox())

    /** Stage captured notification candidates; the queue is rewritten only when the pending list
     *  actually changed. */
    @Synchronized
    fun notice(owner: String, source: String, key: String, items: List<Candidate>) {
        // Events are rejected before storage is read when the Space is inactive, permission is
        // missing, the source is not accepted, or the source is this app itself.
        if (!capturing(owner, source)) return
        val old = inbox(owner)
        val at = System.currentTimeMillis()
        val next = NoticeFilter.merge(old.pending, source, key, items, at, old.dismissed.toSet())
        // List equality compares element by element, so a merge that changes nothing causes no
        // write and no changes bump.
        if (next != old.pending) saveInbox(owner, old.copy(pending = next))
    }

    /** Enable/disable the notification listener component. */
    fun componentEnabled(enabled: Boolean) {
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // DONT_KILL_APP keeps the process running; any exception from the package manager is
        // swallowed.
        runCatching { app.packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP) }
    }

    fun permission(): Boolean = runCatching {
        // From API 27 the NotificationManager is asked directly. Earlier versions parse the secure
        // setting, a colon-separated list of flattened component names. Any exception yields
        // false.
        if (Build.VERSION.SDK_INT >= 27) app.getSystemService(NotificationManager::class.java)
            .isNotificationListenerAccessGranted(component)
        else Settings.Secure.getString(app.contentResolver, "enabled_notification_listeners").orEmpty()
            .split(':').any { ComponentName.unflattenFromString(it) == component }
    }.getOrDefault(false)

    fun capturing(owner: String, source: String): Boolean {
        if (owner != activeSpace || !allows(owner, Benefit.CAPTURE) || !permission()) return false
        val settings = readPrefs(owner)
        return settings.capture && NoticeFilter.accepted(source, settings.sources) && source != app.packageName
    }

    private data class Grant(val owner: String, val value: Access, val untilElapsed: Long, val local: Boolean)
    private var grant: Grant? by mutableStateOf<Grant?>(null)
    /** Incremented on every change to the Space, its settings, its queue or the cached grant, so
     *  observers can react. */
    var changes by mutableIntStateOf(0); private set

    /**
     * A grant counts only when it belongs to this owner and that owner is still active, so a grant
     * cached for a previous Space reads as absent.
     */
    private fun grantFor(owner: String): Grant? = grant?.takeIf { it.owner == owner && it.owner == activeSpace }

    /**
     * Without a matching grant the status is "unavailable".
     */
    fun status(owner: String): Access = grantFor(owner)?.value ?: Access(status = "unavailable")
    fun allows(owner: String, benefit: Benefit): Boolean = false
    fun isLocal(owner: String): Boolean = grantFor(owner)?.local == true
    fun renew(owner: String, benefit: Benefit): Boolean = false

    /** Turns capture off for the active Space, marks its digest settings, disables the listener
     *  component and cancels scheduled digests. */
    @Synchronized
    fun stop(owner: String) {
        if (owner != activeSpace) return
        val old = readPrefs(owner)
        // Saving goes through save, which passes its checks because capture becomes false. save
        // also disables the component when capture was on and bumps changes.
        if (old.capture || old.digest.daily || old.digest.weekly) {
            save(owner, old.copy(capture = false, digest = old.digest.copy(paused = true)))
        }
        // Disabling the listener and cancelling digests happen for the active Space even when
        // nothing was enabled.
        componentEnabled(false)
        DigestReceiver.cancel(app)
    }

    /** Local actions are not supported; every call is rejected. */
    @Synchronized
    fun local(owner: String, action: String) {
        throw IllegalArgumentException("Failed requirement.")
    }

    fun query(session: Session, action: String, remote: Remote = Remote()): Access = Access()

    /**
     * Exactly one cycle string is kept per owner and kind, so a matching value means that cycle
     * was already delivered. stamp overwrites it, is not synchronized and does not bump changes.
     */
    fun delivered(owner: String, week: Boolean, cycle: String): Boolean =
        sp.getString((if (week) "week:" else "day:") + owner, null) == cycle

    fun stamp(owner: String, week: Boolean, cycle: String) =
        sp.edit { putString((if (week) "week:" else "day:") + owner, cycle) }

    private fun online(): Boolean = false
}
