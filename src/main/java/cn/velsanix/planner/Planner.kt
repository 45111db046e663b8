/*
 * Holds the planner screen state as Compose state and routes every user action through it: text is
 * typed or appended into a cached draft, parsed on a background worker into picks, reviewed and
 * edited, then committed to the per-user local store. Long actions go through work, which lets
 * only one run at a time and turns exceptions into the error message. All storage, vault and
 * network calls run on one single-threaded IO dispatcher, so they never overlap. Switching users
 * resets the whole screen and loads the new space's rows, draft and settings. A 30-second loop
 * keeps the clock current and renews expired sessions.
 */
package cn.velsanix.planner

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.velsanix.planner.core.Candidate
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Planner(application: Application) : AndroidViewModel(application) {
    val app = application as ShishiApp
    internal val settings = Settings(app)
    val remote = Remote(BuildConfig.API_URL)
    val tools = MemberWorkspace(this, viewModelScope)
    /**
     * Parallelism 1 makes IO calls run one at a time, so a vault save and a store read never
     * interleave.
     */
    internal val io = Dispatchers.IO.limitedParallelism(1)
    var ready by mutableStateOf(false)
    var page by mutableStateOf(Page.TODAY)
    var home by mutableStateOf(Page.TODAY)
    var beforeSettings by mutableStateOf(Page.TODAY)

    var prefs by mutableStateOf(Prefs())
    var batch by mutableStateOf(Batch())
    var rows by mutableStateOf<List<Item>>(emptyList())
    var result by mutableStateOf<List<String>>(emptyList())
    var current by mutableStateOf<Item?>(null)
    var edit by mutableStateOf<Pick?>(null)
    var linkPick by mutableStateOf<Pick?>(null)
    var busy by mutableStateOf(false)
    var parsing by mutableStateOf(false)
    var error by mutableStateOf("")
    var feedback by mutableStateOf("")
    var undo by mutableStateOf<Item?>(null)

    var targets by mutableStateOf<List<Target>>(emptyList())

    var session by mutableStateOf<Session?>(null)
    var guestCount by mutableIntStateOf(0)
    var instant by mutableStateOf(Instant.now())
    var today by mutableStateOf(LocalDate.now())
    var date by mutableStateOf(today)
    var filter by mutableIntStateOf(0)
    var query by mutableStateOf("")
    var access by mutableStateOf(false)
    var notifyAccess by mutableStateOf(false)

    /**
     * Every cancel increments this, so a parse that finishes after a cancel sees a different
     * number and its results are dropped.
     */
    internal var generation = 0
    private var job: Job? = null
    /**
     * The other end of the text selection, or null when the selection is collapsed at the caret.
     */
    private var selectionStart: Int? = null
    /**
     * Picks list being edited after a split or merge; it is only written into the batch when
     * finishEdit accepts the edit.
     */
    private var pendingParts: List<Pick>? = null

    /**
     * When set, it replaces the system clock for today, instant and parse times.
     */
    internal var clock: Clock? = null

    fun billing(action: String) = work {
        // With no session this calls the standard error function, which throws; work catches it
        // and reports the failure.
        val user = session ?: error("请先登录")
        val grant = withContext(io) { remote.access(user, action) }
        // An active membership schedules the digest; otherwise the member tools are reset.
        if (grant.membershipActive) DigestReceiver.schedule(app) else tools.reset()
        feedback = "已核对服务端权益"
    }

    val owner get() = session?.userId ?: "guest"
    /**
     * A draft exists when there is non-blank text or at least one pick, even if all picks are
     * unchecked.
     */
    val draft get() = batch.input.isNotBlank() || batch.picks.isNotEmpty()

    init {
        restore()
        // The loop passes false, so each tick refreshes dates and sessions without rechecking
        // calendar and notification access.
        viewModelScope.launch {
            while (isActive) {
                delay(30_000L)
                resume(false)
            }
        }
    }

    fun restore() = work {
        // Falls back to the refresh token when the saved session is no longer valid; a null result
        // opens the guest space.
        val saved = withContext(io) { app.vault.read() }
        // An expired saved session is renewed before switching to it.
        val user = saved?.takeIf { it.valid() } ?: saved?.let { refresh(it) }
        switch(user)
        ready = true
    }

    private fun work(block: suspend () -> Unit) {
        // Single-flight guard: a second call while one runs is dropped silently, not queued.
        if (busy) return
        busy = true
        error = ""
        // BusyTask turns any thrown exception into the visible error, so callers signal failure
        // by throwing, and clears busy at the end.
        viewModelScope.launch { BusyTask(block, this@Planner)() }
    }

    // Failures and sessions that belong to another user yield null.
    private suspend fun refresh(saved: Session) = withContext(io) {
        // The refreshed session is kept only if its userId matches the saved one, so a token never
        // switches the user.
        runCatching { remote.auth("refresh", mapOf("refreshToken" to saved.refreshToken), null) }
            .getOrNull()
            ?.takeIf { it.userId == saved.userId }
    }

    // Moves the clock forward and, once ready, renews an expired session.
    fun resume(checkAccess: Boolean = true) {
        val now = clock ?: Clock.systemDefaultZone()
        instant = now.instant()
        val newToday = LocalDate.now(now)
        // The selected date follows the day change only if it was on today; for example, at
        // midnight a date still on the old today moves to the new one, while a past date stays
        // put.
        if (date == today) date = newToday
        today = newToday
        // Dates update even while busy; session checks wait until no work is running.
        if (!ready || busy) return
        if (checkAccess || page == Page.MEMBER) tools.resume()
        val user = session
        if (user == null || user.valid()) {
            if (checkAccess) updateAccess()
            return
        }
        // Stops any parse and sets ready to false before the refresh, so no input is handled
        // against the expiring session.
        cancel()
        ready = false
        work {
            val next = refresh(user)
            // A failed refresh logs out to the guest space and keeps the expiry message that
            // switch would otherwise clear.
            if (next == null) {
                switch(null)
                error = "会话已过期，请重新登录"
            } else {
                withContext(io) { app.vault.save(next) }
                session = next
            }
            ready = true
        }
    }

    fun updateAccess() {
        access = calendarAccess(app)
        notifyAccess = app.alarms.allowed()
        // Calendar targets load separately and may arrive after access and notifyAccess have
        // changed.
        viewModelScope.launch { targets = withContext(io) { calendarTargets(app) } }
    }

    // Switches the local store together with the prepared session.
    private suspend fun switch(user: Session?) {
        cancel()
        tools.reset()
        // Rows of the old space are captured first so their alarms can be cancelled before the new
        // rows' alarms are restored.
        val seen = rows
        val space = user?.userId ?: "guest"
        val preferences = settings.load(space)
        val (items, restored) = withContext(io) {
            val items = app.store.all(space).map { it.read() }
            val saved = app.store.draft(space)?.let { json.fromJson(it, Batch::class.java) } ?: Batch()
            // Picks whose ids already appear as stored items of the saved batch were committed;
            // keepPending drops them from the draft.
            val used = items.filter { it.batch == saved.id }.map { it.id }.toSet()
            val kept = if (used.isEmpty()) saved else keepPending(space, saved, used)
            seen.forEach { app.alarms.cancel(it.id) }
            app.member.space(space)
            // The vault is saved after the member space has been switched.
            app.vault.save(user)
            Pair(items, kept)
        }
        // All screen state is replaced only after the IO step succeeds; if it throws, the old
        // session and rows stay.
        session = user; prefs = preferences; batch = restored; selectionStart = null
        pendingParts = null
        rows = items; edit = null; current = null; undo = null; linkPick = null; result = emptyList(); query = ""; filter = 0; feedback = ""; error = ""
        page = Page.TODAY; home = Page.TODAY; date = today; beforeSettings = home
        // The guest row count is only needed while logged in, so it can offer to transfer those
        // rows.
        guestCount = if (user == null) 0 else withContext(io) { app.store.all("guest").size }
        restoreAlarms(items)
        updateAccess()
    }

    // Reschedules the reminders of the given rows.
    private suspend fun restoreAlarms(items: List<Item>) = withContext(io) {
        items.forEach { item -> app.alarms.restore(item) }
    }

    fun account(action: String, data: Map<String, String>) = work {
        val current = session
        val next = withContext(io) { accountAuth(this@Planner, action, data, current) }
        // Register, reset and recover only report that the request was accepted; verify and login
        // need a returned session and switch to it, and requireNotNull throws into work when none
        // comes back.
        when (action) {
            "register" -> { feedback = "请求已受理，请查看邮箱中的验证码"; return@work }
            "reset" -> { feedback = "密码已更新，请重新登录"; return@work }
            "recover" -> { feedback = "请求已受理，请查看邮箱中的验证码"; return@work }
            "verify", "login" -> { switch(requireNotNull(next)); feedback = "已登录，本机数据独立保存"; return@work }
            "delete", "logout" -> Unit
            else -> return@work
        }
        // Deleting the account also clears its local space and settings.
        if (action == "delete" && current != null) {
            withContext(io) { accountClear(this@Planner, current) }
            settings.clear(current.userId)
        }
        switch(null)
        feedback = if (action == "delete") "已注销并清除本机账号空间" else "已在本机退出"
    }

    fun transfer() = work {
        val destination = owner
        // Guests have nothing to transfer into.
        if (destination == "guest") return@work
        // Moves the guest rows into the current account's space.
        withContext(io) { app.store.move("guest", destination) }
        reload()
        // Alarms are restored for all reloaded rows, which includes the rows just moved from the
        // guest space.
        restoreAlarms(rows)
        guestCount = 0
        feedback = "已转入当前账号的本机空间"
    }

    fun configure(value: Prefs) {
        if (busy) return
        // Turning cloud off stops a running parse.
        if (!value.cloud) cancel()
        prefs = value
        val destination = owner
        // The save runs outside work, so it is not blocked by busy and does not set busy.
        viewModelScope.launch {
            try {
                withContext(io) { settings.save(destination, value) }
            } catch (e: Exception) {
                // Report the failure only while the same user still has these settings.
                if (owner == destination && prefs == value) {
                    error = "设置只在本次生效，未能写入本机，请重试"
                }
            }
        }
    }

    internal suspend fun reload() {
        val space = owner
        // The open row is looked up again by id so it shows the reloaded data, or becomes null if
        // it was removed.
        rows = withContext(io) { app.store.all(space).map { it.read() } }
        current = current?.let { previous -> rows.find { it.id == previous.id } }
    }

    fun go(destination: Page) {
        if (busy) return
        error = ""
        // Leaving the input page stops a running parse; the selection anchor is forgotten there as
        // well.
        if (parsing && destination != Page.INPUT) cancel()
        if (page == Page.INPUT && destination != Page.INPUT) selectionStart = null
        if (destination == Page.SETTINGS) beforeSettings = page
        // Only today and list become home, the page that back returns to from input, result and
        // details.
        if (destination == Page.TODAY || destination == Page.LIST) home = destination
        page = destination
    }

    fun back() {
        if (busy) return
        // While parsing, back only cancels the parse and stays on the page.
        if (parsing) return cancel()
        error = ""; selectionStart = null
        val next = when (page) {
            Page.INPUT, Page.RESULT -> home
            Page.EDIT -> when {
                // Editing a stored row returns to its details; a new pick with no other picks
                // returns to input; everything else returns to review.
                linkPick == null && current != null -> Page.DETAILS
                linkPick == null && batch.picks.isEmpty() -> Page.INPUT
                else -> Page.REVIEW
            }
            Page.DETAILS -> if (linkPick == null) home else Page.REVIEW
            Page.REVIEW -> Page.INPUT
            Page.LINK -> Page.REVIEW
            Page.SETTINGS -> beforeSettings
            Page.ACCOUNT -> Page.SETTINGS
            Page.MEMBER -> {
                tools.cancelFile()
                // From a member panel, back first returns to the access panel and only then leaves
                // for settings.
                if (tools.panel != Panel.ACCESS) { tools.panel = Panel.ACCESS; Page.MEMBER } else Page.SETTINGS
            }
            else -> Page.TODAY
        }
        page = next
        // Edit state survives while still editing or while settings was opened from the edit page;
        // details keeps current and linkPick.
        if (page != Page.EDIT && !(page == Page.SETTINGS && beforeSettings == Page.EDIT)) {
            edit = null; pendingParts = null; if (page != Page.DETAILS) { current = null; linkPick = null }
        }
    }

    fun cache(value: Batch) {
        if (busy) return
        batch = value
        val destination = owner
        viewModelScope.launch {
            try {
                withContext(io) { app.store.cache(Draft(destination, json.toJson(value))) }
            } catch (e: Exception) {
                // The failure is shown only if the same user still has this exact batch; a later
                // edit or switch hides a stale error.
                if (owner == destination && batch == value) {
                    error = "草稿暂未存到本机，请保留原文并检查存储空间"
                }
            }
        }
    }

    fun input(text: String, caret: Int, anchor: Int = caret) {
        if (busy) return
        selectionStart = anchor.coerceIn(0, text.length)
        val bounded = caret.coerceIn(0, text.length)
        // Any change of text invalidates a running parse; a caret-only move just updates the caret
        // without writing the draft.
        if (text != batch.input) cancel()
        // newInput marks text entered after picks exist, so keepPending keeps that text when the
        // draft is restored.
        if (text != batch.input) cache(batch.copy(input = text, caret = bounded, newInput = batch.picks.isNotEmpty() && text.isNotEmpty()))
        else if (bounded != batch.caret) batch = batch.copy(caret = bounded)
    }

    fun append(text: String) {
        if (text.isBlank()) {
            error = "没有可用的文字"
            return
        }
        val caretNow = batch.caret.coerceIn(0, batch.input.length)
        // Without a selection the anchor equals the caret, giving an empty range that inserts
        // without replacing.
        val anchorNow = selectionStart?.coerceIn(0, batch.input.length) ?: caretNow
        val start = minOf(anchorNow, caretNow)
        val end = maxOf(anchorNow, caretNow)
        // Skip a repeated insertion of the same text right before the caret.
        if (start == end && batch.input.take(start).endsWith(text)) {
            error = "刚刚已插入相同文字"
            return
        }
        // Appending at the end of a line adds a newline first; with input "abc" and caret 3,
        // appending "de" gives "abc\nde" and a caret of 6.
        val leading = if (start > 0 && start == batch.input.length && batch.input[start - 1] != '\n') "\n" else ""
        val fragment = leading + text
        input(batch.input.take(start) + fragment + batch.input.drop(end), start + fragment.length)
        // Over 32000 characters a notice is shown instead of clearing the error.
        error = if (text.length > 32000) "长文本将使用本机分段整理，请逐段核对" else ""
    }

    fun clearDraft() {
        cancel()
        selectionStart = null
        cache(Batch())
        error = ""
    }

    fun cancel() {
        generation++
        job?.cancel()
        parsing = false
    }

    fun parse() {
        // Blank input, a running parse or running work makes this a no-op.
        if (parsing || busy || batch.input.isBlank()) return
        cancel()
        val id = generation
        val text = batch.input
        val now = clock ?: Clock.systemDefaultZone()
        val local = ZonedDateTime.now(now)
        // All parser inputs are captured now, so later edits to prefs, session or rows don't reach
        // this parse.
        val zone = prefs
        val user = session
        val known = rows
        error = ""
        parsing = true
        job = viewModelScope.launch {
            // Results of a superseded parse are ignored: for example, a parse started with
            // generation 3 is dropped if the text changed meanwhile and cancel moved generation to 4.
            with(PlannerParseJob(id, this@Planner, text, user, zone, local, known)) { run() }
        }
    }

    fun change(p: Pick) {
        val current = batch
        cache(current.copy(picks = current.picks.map { if (it.id == p.id) p else it }))
    }

    fun remove(id: String) {
        val current = batch
        cache(current.copy(picks = current.picks.filterNot { it.id == id }))
    }

    fun split(p: Pick) {
        val i = batch.picks.indexOfFirst { it.id == p.id }
        if (i < 0) return
        val parts = batch.picks.toMutableList()
        parts[i] = p
        // The new part starts empty and unchecked but keeps the evidence text, and is inserted
        // right after the split pick.
        val new = Pick(value = Candidate(evidence = p.value.evidence), checked = false)
        parts.add(i + 1, new)
        editor(new, parts)
    }

    fun merge(p: Pick) {
        val i = batch.picks.indexOfFirst { it.id == p.id }
        if (i < 0 || i >= batch.picks.lastIndex) return
        val next = batch.picks[i + 1]
        // Merging is allowed only when the following pick is a create.
        if (next.value.intent != "create") {
            error = "请单独核对非新增项"
            return
        }
        // For example, titles "A" and "B" become "A · B"; the second pick's time, location and
        // notes are joined onto the first pick's notes, and both evidences are kept on separate
        // lines.
        val combined = p.value.copy(
            title = p.value.title + " · " + next.value.title,
            notes = listOfNotNull(p.value.notes, next.value.displayTime(), next.value.location, next.value.notes).joinToString(" · "),
            evidence = p.value.evidence + "\n" + next.value.evidence,
        )
        val parts = batch.picks.toMutableList()
        parts.removeAt(i + 1)
        parts[i] = p.change(combined)
        editor(parts[i], parts)
    }

    fun editor(p: Pick = Pick(value = Candidate()), parts: List<Pick>? = null) {
        if (busy) return
        pendingParts = parts
        edit = p; go(Page.EDIT)
    }

    fun detail(row: Item) { linkPick = null; current = row; go(Page.DETAILS) }
    fun link(p: Pick) { linkPick = p; go(Page.LINK) }

    fun bind(row: Item) {
        val pick = linkPick ?: return
        val interpretation = pick.value
        current = row
        if (interpretation.intent == "cancel") return go(Page.DETAILS)
        val stored = row.value
        val local = interpretation.copy(
            title = stored.title,
            intent = "create",
            kind = if (interpretation.kind == "deadline") "deadline" else stored.kind.takeIf { it != "deadline" } ?: interpretation.kind,
            location = interpretation.location ?: stored.location,
            notes = interpretation.notes ?: stored.notes,
        )
        val bound = row.pick().change(local).copy(origin = pick.origin)
        editor(bound)
        // With the link benefit, dated picks that are not deadlines are checked against the bound row.
        if (tools.has(Benefit.LINK) && bound.value.date != null && bound.value.kind != "deadline") {
            tools.check(bound, row)
        }
    }

    fun finishEdit(p: Pick) {
        // Nothing happens while a stored row is open or work is running.
        if (current != null || busy) return
        // Version is bumped so the accepted pick differs from the prior copy even when its content
        // is unchanged.
        val accepted = p.copy(version = p.version + 1)
        val base = pendingParts ?: batch.picks
        val next = if (base.any { it.id == accepted.id }) {
            base.map { if (it.id == accepted.id) accepted else it }
        } else base + accepted
        cache(batch.copy(picks = next))
        pendingParts = null
        edit = null
        go(Page.REVIEW)
    }

    // Batch operations and individual edits require the same confirmation gates.
    fun check(picks: List<Pick>, target: Target?): String? {
        val review = Review(picks)
        review.error(target, System.currentTimeMillis())?.let { return it }
        // Calendar picks need calendar access and a target from the loaded targets list.
        if (review.calendarCount > 0 && (!calendarAccess(app) || target !in targets)) return "请在设置中核对日历权限和目标"
        // Local reminders, meaning non-calendar picks with minutes, need notification permission.
        if (review.selected.any { !it.calendar && it.minutes != null } && !app.alarms.allowed()) return "请开启通知权限或关闭本机提醒"
        return null
    }

    // Drops the picks that were already stored and keeps the rest as the local draft.
    internal fun keepPending(space: String, seen: Batch, ids: Set<String>): Batch {
        val pending = seen.picks.filterNot { it.id in ids }
        // Text is kept only if it was entered after the picks; text that produced the stored picks
        // is dropped.
        val input = if (seen.newInput) seen.input else ""
        if (pending.isEmpty() && input.isEmpty()) {
            app.store.discard(space)
            return Batch()
        }
        val caret = seen.caret.coerceIn(0, input.length)
        val newInput = pending.isNotEmpty() && input.isNotEmpty()
        // Restored picks lose their offset in the dropped text.
        val restored = pending.map { it.copy(value = it.value.copy(sourceOffset = -1)) }
        val note = if (pending.isNotEmpty()) "未提交的候选已保留，可继续核对或到设置清理。" else ""
        return Batch(input = input, picks = restored, message = note, caret = caret, newInput = newInput).also {
            app.store.cache(Draft(space, json.toJson(it)))
        }
    }

    fun confirm(seen: Batch, seenPrefs: Prefs) {
        // The caller passes the batch and prefs it showed; any difference means the preview
        // changed and the confirm is refused.
        if (page != Page.REVIEW || batch != seen || prefs != seenPrefs) {
            error = "预览已变化，请重新确认"
            return
        }
        val selected = seen.picks.filter { it.checked }
        check(selected, prefs.target)?.let {
            error = it
            return
        }
        val destination = owner
        work {
            tools.recheck(selected)
            val created = withContext(io) { confirmPicks(this@Planner, selected, destination, seen, seenPrefs) }
            // Set directly because cache returns early while busy, and keepPending has already
            // written this draft.
            batch = created.second
            reload()
            result = created.first
            page = Page.RESULT
        }
    }

    fun revise(p: Pick, prior: Item, target: Target?) {
        if (page != Page.EDIT || edit != p || current != prior || prior.owner != owner) return
        // The elvis binds first: a calendar pick must keep the row's linked calendar, or the
        // preferred target when the row has none.
        if (p.calendar && target != prior.link?.calendar ?: prefs.target) return
        check(listOf(p), target)?.let {
            error = it
            return
        }
        work {
            tools.recheck(listOf(p))
            withContext(io) { app.store.replace(prior, p, target) }
            unlink()
            edit = null
            reload()
            result = listOf(prior.id)
            current = null
            page = Page.RESULT
        }
    }

    internal suspend fun unlink() {
        val link = linkPick ?: return
        val destination = owner
        batch = batch.copy(picks = batch.picks.filterNot { it.id == link.id })
        // Writes the draft here because cache would return early while work holds busy.
        withContext(io) { app.store.cache(Draft(destination, json.toJson(batch))) }
        linkPick = null
    }

    fun retry(row: Item) = work { RetryTask(row, this)() }

    fun delete(prior: Item, external: Boolean) = work {
        // The external flag is passed on to the ledger unchanged; the list is then reloaded.
        deleteItem(prior, external)
    }

    fun done(row: Item, reversing: Boolean = false) = work {
        doneToggle(row, reversing)
    }

    /**
     * The Today page's top line for the shown date: how many open items fall on it and, when one
     * is still ahead, the next one's clock and title.
     */
    val briefing: String get() {
        val day = date.toString()
        val open = rows.filter { !it.done && it.value.day() == day }
        val label = if (date == today) "今天" else "这天"
        if (open.isEmpty()) return "${label}没有待办"
        val now = instant.toEpochMilli()
        val next = open.filter { (it.value.beginMillis() ?: -1L) >= now }.minByOrNull { it.value.beginMillis() ?: Long.MAX_VALUE }
        return "$label ${open.size} 项待办" + (next?.let { " · 下一件 ${it.value.clock().orEmpty()} ${it.value.title}" } ?: "")
    }

    /*
     * The jobs above under the names this class calls them by; each hands on to the task that
     * does that job.
     */
    private suspend fun Remote.access(user: Session, action: String) = billingAccess(this@Planner, user, action)
    private suspend fun calendarTargets(app: ShishiApp) = ReadAgendaTask(this)()
    private fun DeviceAlarms.restore(item: Item) = RestoreAlarmsTask(listOf(item), this@Planner)()
    private suspend fun Journal.move(from: String, to: String) = MigrateGuestTask(this@Planner, to)()
    private suspend fun Settings.save(owner: String, value: Prefs) = configureUpdate(this@Planner, owner, value)
    private suspend fun Journal.replace(prior: Item, p: Pick, target: Target?) = ConfirmReviseTask(this@Planner, prior, p, target)()
}

/*
 * Setters under the names other files call. The properties' own setters already hold these JVM
 * names, so they are extensions.
 */
fun Planner.setError(value: String) { error = value }
fun Planner.setBusy(value: Boolean) { busy = value }
fun Planner.setFeedback(value: String) { feedback = value }
