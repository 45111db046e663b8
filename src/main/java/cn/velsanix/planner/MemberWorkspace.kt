/*
 * Holds the Compose-observable state of the member screen and runs its background work: reading a
 * picked file, turning its text into candidates, checking picks against existing data, and asking
 * the remote planner to choose slots. Each action first gates on a membership benefit through
 * permit, then launches one coroutine in the given scope. Results are written only if the owner,
 * reset stamp, scan or rows still match what was captured at launch. Candidates from notices and
 * files both flow through add, which dedupes them and caches a new review batch.
 */
package cn.velsanix.planner

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.velsanix.planner.core.Candidate
import java.time.Clock
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every job is launched in scope, so cancelling that scope stops all pending work of this
 * workspace.
 */
class MemberWorkspace(
    private val vm: Planner,
    private val scope: CoroutineScope
) {
    var panel by mutableStateOf(Panel.ACCESS)
    var grantPermission by mutableStateOf(false)
    /**
     * Result of the last completed read; process consumes it and clears it only when add accepts
     * its candidates.
     */
    var scan by mutableStateOf<Scan?>(null)
    /**
     * Progress text shown while a file task runs; an empty string means no file task is reporting.
     */
    var progress by mutableStateOf("")
    var slots by mutableStateOf<List<Option>>(emptyList())
    var planning by mutableStateOf(false)
    /**
     * Check results are keyed by pick id; checking holds the id of the one check in flight, which
     * blocks starting another.
     */
    var checks by mutableStateOf<Map<String, Availability>>(emptyMap())
    var checking by mutableStateOf<String?>(null)
    var note by mutableStateOf("")

    private val app get() = vm.app
    private val member get() = app.member
    private val owner get() = vm.owner

    // Bumped on reset so results started for an earlier state are dropped.
    private var stamp = 0L

    // Token of the latest file task; only that task may clear the progress text.
    private var intakeId = 0L
    /**
     * read and process share scanJob, so at most one file task runs at a time.
     */
    private var scanJob: Job? = null
    private var checkJob: Job? = null
    private var planJob: Job? = null

    /**
     * Bumping stamp makes a read that captured the old value discard its scan even if its result
     * arrives after cancellation.
     */
    fun reset() {
        stamp++
        cancelFile()
        checkJob?.cancel()
        planJob?.cancel()
        checking = null
        checks = emptyMap()
        planning = false
        slots = emptyList()
        note = ""
        panel = Panel.ACCESS
    }

    /**
     * A set planner clock fixes every date and time comparison made in this class.
     */
    fun now(): ZonedDateTime = ZonedDateTime.now(vm.clock ?: Clock.systemDefaultZone())

    fun has(feature: Benefit) = member.allows(owner, feature)

    /**
     * Same test as has, but reports an error when the benefit is missing; every action calls this
     * before starting work.
     */
    fun permit(feature: Benefit): Boolean {
        if (has(feature)) return true
        vm.setError("权益未核验或已失效，已暂停新处理")
        return false
    }

    fun open(destination: Panel = Panel.ACCESS) {
        panel = destination
        vm.go(Page.MEMBER)
        note = ""
        grantPermission = member.permission()
    }

    fun save(value: MemberPrefs) {
        runCatching { member.save(owner, value) }
            .onFailure { vm.setError("请检查权限及会员状态后再试") }
    }

    /**
     * Turns off capture when the permission was revoked. For a local owner whose membership is
     * active but who lacks DOCUMENT, it marks the owner expired and resets.
     */
    fun resume() {
        val permission = member.permission()
        grantPermission = permission
        val prefs = member.settings(owner)
        if (prefs.capture && !permission) save(prefs.copy(capture = false))
        if (member.isLocal(owner) && member.status(owner).membershipActive &&
            !member.allows(owner, Benefit.DOCUMENT)
        ) {
            member.local(owner, "expire")
            reset()
        }
    }

    fun add(pairs: List<Pair<Candidate, String>>): Boolean {
        // The whole call is refused when over the limit, e.g. 480 existing picks plus 30 new ones.
        if (vm.busy || pairs.isEmpty() || pairs.size + vm.batch.picks.size > 500) {
            vm.setError("没有可加入的条目或一次超过 500 条，请先处理现有草稿")
            return false
        }
        val batch = vm.batch
        // Fingerprints of existing picks seed the set, so a candidate repeated within pairs or
        // already in the batch is skipped silently.
        val seen = batch.picks.mapTo(mutableSetOf()) { NoticeFilter.fingerprint(it.value) }
        val accepted = mutableListOf<Pick>()
        pairs.forEach { (candidate, source) ->
            if (!seen.add(NoticeFilter.fingerprint(candidate))) return@forEach
            // A candidate matching an existing row is still added, but unselected and with a note
            // asking the user to check it.
            val duplicate = vm.rows.any { it.value.duplicateOf(candidate) }
            accepted += Pick(
                value = candidate,
                checked = !duplicate && candidate.defaultSelected(),
                calendar = candidate.intent == "create" && candidate.canCalendar() && vm.prefs.calendar,
                warning = if (duplicate) "疑似重复，请核对" else "",
                origin = source
            )
        }
        if (accepted.isEmpty()) {
            vm.setError("候选已在核对清单中")
            return false
        }
        val next = batch.picks + accepted
        // newInput is true when the batch already has input text, so that draft stays next to the
        // appended picks.
        val keepOriginal = batch.input.isNotEmpty()
        vm.cache(batch.copy(
            picks = next,
            message = "本机加入 ${accepted.size} 条，请核对来源与保存位置。已有草稿保留。",
            newInput = keepOriginal
        ))
        vm.go(Page.REVIEW)
        return true
    }

    fun transfer(items: List<Incoming>) {
        if (!permit(Benefit.CAPTURE)) return
        val mailbox = member.inbox(owner)
        val pending = mailbox.pending
        // Every item must still be pending in the mailbox; one stale item aborts the whole
        // transfer.
        if (items.any { it !in pending }) {
            vm.setError("通知已更新，请重新核对")
            return
        }
        // Items leave the inbox only after add accepts them, so a refused add leaves them pending.
        if (add(items.map { it.candidate to "通知 · ${it.source}" })) {
            member.discard(owner, items.mapTo(mutableSetOf()) { it.id })
        }
    }

    fun cancelFile() {
        // Bumping intakeId first stops the cancelled task's finally block and its queued progress
        // updates from touching progress.
        intakeId++
        scanJob?.cancel()
        scanJob = null
        progress = ""
        scan = null
    }

    fun read(uri: Uri) {
        if (!permit(Benefit.DOCUMENT)) return
        // A second file picked while a file task runs is ignored, not queued.
        if (scanJob?.isActive == true) return
        val user = owner
        val version = stamp
        scan = null
        vm.setError("")
        progress = "准备读取"
        val job = ++intakeId
        scanJob = scope.launch {
            val current = coroutineContext.job
            try {
                val value = withContext(Dispatchers.IO) {
                    // The callback runs on the IO dispatcher for each stage. It aborts on
                    // cancellation or lost benefit, and posts the message back through scope so
                    // progress is only written while this task is current.
                    FileIntake.open(app, uri) { message ->
                        ensureActive()
                        if (!member.allows(user, Benefit.DOCUMENT)) {
                            throw IntakeError("expiry", "权益失效，已停止读取")
                        }
                        scope.launch {
                            if (intakeId == job && current.isActive) progress = message
                        }
                    }
                }
                ensureActive()
                // The result is kept only if the owner, reset stamp and benefit are unchanged
                // since launch.
                if (user == owner && version == stamp && permit(Benefit.DOCUMENT)) scan = value
            } catch (error: CancellationException) {
                throw error
            } catch (error: IntakeError) {
                vm.setError(error.detail)
            } catch (error: SecurityException) {
                vm.setError("读取授权已失效，请重新选择文件")
            } catch (error: OutOfMemoryError) {
                vm.setError("图片过大，请降低分辨率后重试")
            } catch (error: Exception) {
                vm.setError("未能读取或识别，请改用清晰图片、无密码 PDF 或手动填写")
            } finally {
                if (intakeId == job) progress = ""
            }
        }
    }

    fun process() {
        val current = scan ?: return
        if (!permit(Benefit.DOCUMENT)) return
        if (scanJob?.isActive == true) return
        val reference = now()
        val job = ++intakeId
        scanJob = scope.launch {
            progress = "按页整理 · 仅本机"
            try {
                val value = withContext(Dispatchers.Default) {
                    FileText.parse(current.lines, reference)
                }
                // Comparing against the captured scan drops the result if a reset, cancelFile or
                // new read replaced it meanwhile.
                if (scan == current && permit(Benefit.DOCUMENT)) {
                    if (value.isEmpty()) {
                        vm.setError("未识别到明确事项，请校对文字或手动填写")
                    } else {
                        val pairs = value.map { (location, candidate) ->
                            candidate to
                                    "${current.name} · 第 ${location.page} 页 第 ${location.line} 行" +
                                    (location.area?.let { " · $it" }.orEmpty())
                        }
                        // The scan stays when add refuses, so the user can edit or retry without
                        // reading the file again.
                        if (add(pairs)) scan = null
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: IntakeError) {
                vm.setError(error.detail)
            } catch (error: Exception) {
                vm.setError("整理失败，已保留识别文字")
            } finally {
                if (intakeId == job) progress = ""
            }
        }
    }

    fun check(pick: Pick, original: Item?) {
        // checking is set before launch and cleared in finally whatever the outcome, so a failed
        // check never blocks later ones; after a reset, which clears it itself, a late finally
        // leaves it to the check started since.
        if (!permit(Benefit.LINK) || checking != null) return
        val user = owner
        val version = stamp
        checking = pick.id
        checkJob = scope.launch {
            try {
                val value = withContext(Dispatchers.IO) {
                    // The original item's id is passed so the snapshot can leave that item out.
                    MemberReview.snapshot(app, user, pick.value, original?.id)
                }
                // The result is stored only if the owner is unchanged and LINK is still held.
                if (user == owner && has(Benefit.LINK)) checks = checks + (pick.id to value)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                vm.setError("无法检查，请核对日期或日历权限")
            } finally {
                if (version == stamp) checking = null
            }
        }
    }

    fun forgetCheck(id: String) {
        checks = checks - id
    }

    /**
     * Suspends for each pick that has a stored check and takes a fresh snapshot excluding the same
     * item. A differing snapshot is stored and ObsoletePreview is thrown, so the caller must show
     * the updated result. It also throws when a check is running or LINK was lost.
     */
    suspend fun recheck(picks: List<Pick>) {
        val user = owner
        if (checking != null) throw ObsoletePreview()
        picks.forEach { pick ->
            val previous = checks[pick.id] ?: return@forEach
            if (!has(Benefit.LINK)) {
                forgetCheck(pick.id)
                throw ObsoletePreview()
            }
            val current = withContext(Dispatchers.IO) {
                MemberReview.snapshot(app, user, pick.value, previous.exclude)
            }
            if (previous != current) {
                checks = checks + (pick.id to current)
                throw ObsoletePreview()
            }
        }
    }

    fun suggest(options: List<Option>) {
        val session = vm.session ?: return
        if (planning || !permit(Benefit.BRIEF) || options.isEmpty()) return
        val data = vm.rows
        val day = now().toLocalDate()
        // Every option is sent as a fixed 30-minute slot with no due limit, along with consent.
        val request = mapOf(
            "consent" to true,
            "slots" to options.map {
                mapOf(
                    "task" to it.task,
                    "slot" to it.slot,
                    "minutes" to 30,
                    "untilDueMinutes" to null
                )
            }
        )
        val version = stamp
        planning = true
        planJob = scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    vm.remote.authorized("plan", request, session)
                }
                // validatePicks receives the set of (task, slot) pairs that were offered, which
                // the lookup below matches against.
                val chosen = MemberReview.validatePicks(
                    response,
                    options.mapTo(mutableSetOf()) { it.task to it.slot }
                )
                // The result applies only if the rows, session and BRIEF are unchanged and the day
                // hasn't rolled over since the request was built.
                val still = data == vm.rows &&
                    session == vm.session &&
                    has(Benefit.BRIEF) &&
                    day == now().toLocalDate()
                if (still) {
                    slots = chosen.map { pair ->
                        options.single { it.task == pair.first && it.slot == pair.second }
                    }
                    note = if (slots.isEmpty()) {
                        "模型未选出方案，以下为本机建议"
                    } else {
                        "模型筛选 · 尚未采用"
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure, slots are cleared so the screen falls back to the local options.
                slots = emptyList()
                note = "模型不可用或结果不符合约定，以下为本机建议"
            } finally {
                // A reset has cleared planning already, and a request started since owns it.
                if (version == stamp) planning = false
            }
        }
    }

    fun adopt(option: Option) {
        if (!permit(Benefit.BRIEF)) return
        // Refuses if the row is gone, the slot start has already passed, or the slot now overlaps
        // busy time from the current rows.
        if (option.row !in vm.rows ||
            option.time.start <= now().toInstant().toEpochMilli() ||
            Schedule.conflicts(
                option.time.forCandidate(option.row.value),
                Schedule.busy(vm.rows)
            ).isNotEmpty()
        ) {
            vm.setError("原事项或空档已变化，请刷新")
            // Clearing slots forces the user to request a fresh suggestion.
            slots = emptyList()
            return
        }
        vm.current = option.row
        vm.linkPick = null
        // Opens the row's pick with the new time in the editor, and starts a check on it when LINK
        // is held.
        val pick = option.row.pick().change(
            option.time.forCandidate(option.row.value)
        )
        vm.editor(pick)
        if (has(Benefit.LINK)) check(pick, option.row)
    }
}
