/*
 * Compose screens driven by one shared Planner view model: the receipt after saving, linking a
 * change notice to an existing row, a single row's detail, settings, and account sign-in. Each
 * screen reads state straight from vm (rows, result, current, linkPick, prefs, session). Taps
 * become vm calls such as go, retry, bind, delete, configure and account, so navigation and
 * storage stay in the view model. Receipt and LinkPage lead into Detail, which renders nothing
 * unless vm.current is set. Dialog state is kept locally with remember and cleared whenever a
 * dialog action runs.
 */
package cn.velsanix.planner

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.velsanix.planner.core.Candidate

// Filing number shown at the end of the settings; the entry stays hidden while it is empty.
private const val FILING = ""

@Composable
fun Receipt(vm: Planner) {
    // Resolves each id in vm.result to its row in result order and drops ids that no longer match
    // any row, so a row removed since saving is skipped silently.
    val done = vm.result.mapNotNull { id -> vm.rows.firstOrNull { it.id == id } }
    // Only LINKED and ALARM count as written. For example, three rows in states LINKED, ALARM and
    // LOCAL give written 2, while the header still reports 3 stored.
    val written = done.count { it.state == Status.LINKED || it.state == Status.ALARM }
    // A non-empty reason counts as needing attention whatever the row's state is.
    val attention = done.count { it.reason.isNotEmpty() }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list the remaining height, so the finish button below stays pinned
        // at the bottom.
        LazyColumn(gutter.weight(1f)) {
            item {
                Head("已存本机 ${done.size} 条 · 已写日历 $written 条")
                if (attention > 0) Hint("$attention 条需要处理，请核对下方状态。", emphasized = true)
                // Unreviewed picks and unsent input left in vm.batch each get a resume link, so
                // draft work is never hidden behind the receipt.
                if (vm.batch.picks.isNotEmpty()) Tap("另有 ${vm.batch.picks.size} 条草稿，继续核对") { vm.go(Page.REVIEW) }
                if (vm.batch.input.isNotBlank()) Tap("新输入已保留，继续记录") { vm.go(Page.INPUT) }
                Spacer(Modifier.height(12.dp))
                Line()
            }
            // Keying by id keeps item state attached to the right row when rows move or disappear.
            items(done, key = { it.id }) { saved -> ReceiptRow(vm, saved) }
        }
        // Finish goes to vm.home rather than back.
        Column(gutter.padding(vertical = 12.dp)) { Primary("完成") { vm.go(vm.home) } }
    }
}

/**
 * Shows a single retry action only when row.retryable() is true. ALARM and LOCAL_ALARM rows get
 * the reminder-only label, other retryable states get the calendar label, and both call vm.retry
 * with the row.
 */
@Composable
fun Retry(vm: Planner, row: Item) {
    if (row.retryable())
        Tap(if (row.state == Status.ALARM || row.state == Status.LOCAL_ALARM) "仅重试提醒" else "确认重试日历写入") {
            vm.retry(row)
        }
}

@Composable
fun LinkPage(vm: Planner) {
    val change = vm.linkPick
    // Ranking runs only when a change is picked and the LINK benefit is available. Otherwise
    // ranked is empty and the list is just vm.rows in order.
    val advised = change != null && vm.tools.has(Benefit.LINK)
    // requireNotNull cannot fail here because advised already implies change is non-null.
    val ranked = if (advised) Schedule.matches(requireNotNull(change).value, vm.rows, change.origin) else emptyList()
    LazyColumn(gutter) {
        item {
            Head(vm.linkPick?.value?.evidence.orEmpty())
            Hint("选择当前空间的一条已有事项，再核对改动。")
        }
        // With no rows at all this hint shows even when no link advice is available.
        if (vm.rows.isEmpty()) item { Hint("未找到有充分依据的关联。可手动选择原事项，或保持原样。") }
        if (advised) item {
            Hint(
                when (ranked.size) {
                    0 -> "未找到有充分依据的关联。可手动选择原事项，或保持原样。"
                    1 -> "可能关联下列第一项，请核对原时间及地点。"
                    else -> "有多项可能匹配，请手动选择原事项。"
                }
            )
            Hint("仅限本机条目。不会变更其他应用的事件或整组周期安排。")
            Tap("保持原样并忽略建议") {
                // Ignoring the advice removes the change row itself by id, then leaves the page.
                change?.id?.let(vm::remove)
                vm.back()
            }
        }
        // Ranked rows come first in rank order, followed by every row not ranked, so each row
        // appears once and keys stay unique. For example, rows A, B, C with ranked [C] list as C,
        // A, B.
        items((ranked.map(RankedLink::row) + vm.rows.filter { row -> ranked.none { it.row.id == row.id } }), key = { it.id }) { candidate ->
            LinkRow(vm, candidate, ranked)
        }
    }
}

@Composable
fun Detail(vm: Planner) {
    // With no selected row the screen composes nothing.
    val saved = vm.current ?: return
    val ev = saved.value
    var pending by remember { mutableStateOf(false) }
    Stack {
        // When opened for a cancellation review, the notice evidence is shown above the row.
        if (vm.linkPick != null) {
            Head("核对取消通知")
            Hint(vm.linkPick?.value?.evidence.orEmpty())
        }
        Head(ev.title)
        Text(ev.displayTime(), color = palette.primary)
        Hint(ev.location ?: "")
        if (!ev.notes.isNullOrEmpty()) {
            Head("备注")
            Text(ev.notes)
        }
        Head("保存与提醒")
        Hint(stateText(saved), emphasized = saved.reason.isNotBlank())
        if (ev.rawTime.isNotBlank()) Hint("原时间  ${ev.rawTime}")
        // CHECK and DELETING rows get a manual-check hint. Editing and synced removal are withheld
        // for these states further down.
        if (saved.state == Status.CHECK || saved.state == Status.DELETING)
            Hint("请打开系统日历手动核对，不会自动覆盖或重建。")
        Retry(vm, saved)
        Spacer(Modifier.height(24.dp))
        // While a link is being reviewed only removal is offered.
        if (vm.linkPick == null) {
            if (saved.state !in listOf(Status.CHECK, Status.DELETING))
                Primary("编辑事项") { vm.editor(saved.pick()) }
            Tap(if (saved.done) "恢复待办" else "标为完成") {
                vm.done(saved)
            }
        }
        TextButton({ pending = true }) { Text("移除") }
    }
    if (pending) AlertDialog(
        { pending = false },
        {
            Column {
                // Both removal paths close the dialog before calling vm.delete. The flag is true
                // only for synced removal, which is offered only for a linked row that is not in
                // CHECK or DELETING.
                Tap("仅从应用移除") { pending = false; vm.delete(saved, false) }
                if (saved.link != null && saved.state !in listOf(Status.CHECK, Status.DELETING))
                    TextButton({ pending = false; vm.delete(saved, true) }) { Text("同步移除") }
            }
        },
        dismissButton = { Tap("取消") { pending = false } },
        title = { Text("移除“${ev.title}”？") },
        text = { Text("选择移除方式。") },
    )
}

@Composable
fun Preferences(vm: Planner, activity: MainActivity) {
    // Every change goes through vm.configure with a copy of the current prefs, so each tap
    // replaces one field and keeps the rest.
    val pref = vm.prefs
    // Names the open confirmation dialog: "draft", "cloud", or empty for none.
    var notice by remember { mutableStateOf("") }
    Stack {
        Head(vm.session?.email ?: "本机访客")
        Hint(
            if (vm.remote.configured) "登录只管理身份，事项保存在本机。"
            else "基础功能免费 · 当前使用本机整理"
        )
        if (vm.remote.configured || vm.session != null)
            Tap("账号管理") { vm.go(Page.ACCOUNT) }
        // The member page opens on its access panel, and back from there returns here.
        Tap(Panel.ACCESS.title) { vm.tools.open() }
        Line()
        Head("默认保存位置")
        Strip {
            Tap("仅存应用", selected = !pref.calendar) {
                vm.configure(pref.copy(calendar = false))
            }
            Tap("时间完整时写日历", selected = pref.calendar) {
                vm.configure(pref.copy(calendar = true))
            }
        }
        Hint("仍需逐次确认。一个日历事件会在本应用保留一份关联。")
        Head("目标日历")
        Hint(pref.target?.name ?: "尚未选择")
        Hint("日历可能随系统账号同步。只操作你在本应用确认关联的事件。")
        // Without calendar access only the permission request is shown. With access, vm.targets
        // are listed and the selected one is found by equality with pref.target.
        if (!vm.access) {
            Tap("授权并选择日历") { activity.ask("calendar") }
        } else {
            if (vm.targets.isEmpty()) {
                Hint("未找到可写的日历，可先仅存应用。")
            }
            vm.targets.forEach { calendar ->
                val caution = if (calendar.alerts) "" else " · 不支持提醒"
                Tap("${calendar.name}$caution", selected = pref.target == calendar) {
                    vm.configure(pref.copy(target = calendar))
                }
            }
            Tap("刷新日历列表") { vm.updateAccess() }
        }
        if (pref.target != null) Tap("清除默认目标") {
            vm.configure(pref.copy(target = null))
        }
        Head("默认提醒")
        Strip {
            // null is offered as its own choice alongside 0, 15 and 30, and each option is
            // compared with pref.reminder by equality.
            listOf<Int?>(null, 0, 15, 30).forEach { value ->
                Tap(minuteText(value), selected = pref.reminder == value) {
                    vm.configure(pref.copy(reminder = value))
                }
            }
        }
        Hint("只用于下次整理的新事项。模糊时间不定时，已关联事件由日历提醒。系统可能延迟或另有默认提醒。")
        Head("外观")
        Strip {
            // The theme is stored as the label's index in list order: 0, 1 or 2.
            listOf("跟随系统", "浅色", "深色").forEachIndexed { index, label ->
                Tap(label, selected = pref.theme == index) {
                    vm.configure(pref.copy(theme = index))
                }
            }
        }
        // The section also shows when cloud is on but the service is not configured, so the switch
        // can still be turned off.
        if (vm.remote.configured || pref.cloud) {
            Head("云端解析")
            Hint(
                if (vm.remote.configured)
                    "仅在主动整理时发送输入文字、语言、参考时间与时区至代理和模型提供方。不会上传清单、录音或日历。"
                else "服务未配置。关闭时不会发出解析请求。"
            )
            Tap(
                if (pref.cloud) "关闭云端解析" else "开启云端解析",
                selected = pref.cloud,
                enabled = vm.remote.configured || pref.cloud,
            ) {
                // Turning cloud off applies at once. Turning it on only opens the consent dialog,
                // which sets cloud to true on confirm.
                if (pref.cloud) vm.configure(pref.copy(cloud = false)) else notice = "cloud"
            }
        }
        Head("权限与语音")
        // Read from the activity on every recomposition, so the hint follows permission changes
        // made elsewhere.
        val speaker = granted(activity, Manifest.permission.RECORD_AUDIO)
        Hint(
            "日历读写" + (if (vm.access) "已授权" else "未授权") +
                    " · 麦克风" + (if (speaker) "已授权" else "未授权") +
                    " · 本机通知" + (if (vm.notifyAccess) "可用" else "未启用")
        )
        Hint("点麦克风才开始识别，离开页面即停止。优先使用普通话端侧识别，系统联网模式需另行同意。")
        if (!vm.notifyAccess) Tap("允许本机提醒") { activity.ask("notification") }
        Tap("打开系统权限设置") { activity.systemSettings() }
        Head("隐私与草稿")
        Hint("原文暂存在当前空间。确认后清理整段原文，保留未选候选的片段，已保存事项只留确认字段与时间表达。不自动读剪贴板，不跨设备同步。")
        // Enabled only while vm.draft is true.
        Tap("清理草稿", enabled = vm.draft) { notice = "draft" }
        Line()
        Hint("${stringResource(R.string.app_name)}  0.3.0")
        Hint("分享文字需确认才会追加到草稿。授权日历前，记录保存在应用内。可随时在系统设置中撤销权限。")
        if (FILING.isNotEmpty()) Tap(FILING) {
            // runCatching absorbs a failure to start the view intent, for example when no browser
            // exists, and reports it through vm.error instead of crashing.
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/")))
            }.onFailure { vm.error = "无法打开浏览器，请访问 beian.miit.gov.cn 查询" }
        }
    }
    if (notice == "draft") Notice("清理当前空间的草稿？", "输入与未保存候选将移除。已保存的事项保持不变。", "清理", { notice = "" }) {
        // Besides clearing the draft, this drops edit and current and resets beforeSettings to
        // home, so no stale editor or selected row survives the clear.
        vm.clearDraft(); vm.beforeSettings = vm.home; vm.edit = null; vm.current = null; notice = ""
    }
    if (notice == "cloud") Notice(
        "允许发送待整理文字？",
        "点击整理时，输入文字、参考时间、时区和语言会发送给模型服务。请先移除敏感信息。可随时关闭。",
        "同意并开启",
        { notice = "" },
        { vm.configure(pref.copy(cloud = true)); notice = "" },
    )
}

@Composable
fun Account(vm: Planner) {
    var email by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Holds one of the five keys in steps. Switching clears secret and code but keeps the email.
    var method by remember { mutableStateOf("login") }
    var confirm by remember { mutableStateOf("") }
    val user = vm.session
    Stack {
        if (user == null) {
            Head(if (vm.remote.configured) "邮箱账号" else "未连接账号服务")
            Hint("访客可使用所有记录功能。登录后切换本机空间，不会自动转入访客事项。")
            if (vm.remote.configured) {
                val steps = mapOf(
                    "login" to "登录",
                    "register" to "注册",
                    "verify" to "验证邮箱",
                    "recover" to "找回密码",
                    "reset" to "重设密码",
                )
                Strip {
                    steps.forEach { (id, name) ->
                        Tap(name, selected = method == id) {
                            method = id; secret = ""; code = ""
                        }
                    }
                }
                // The email is trimmed on every keystroke, so spaces never reach the checks or the
                // request.
                Field("邮箱", email, onChange = { email = it.trim() })
                // The verify and reset flows need a code, and register, login and reset need a
                // password. recover needs only the email.
                val verify = method == "verify" || method == "reset"
                val password = method in listOf("register", "login", "reset")
                if (verify) Field("邮箱验证码", code, onChange = { code = it.trim() })
                if (password) Field(if (method == "reset") "新密码（至少 8 位）" else "密码（至少 8 位）", secret, secure = true, onChange = { secret = it })
                Spacer(Modifier.height(16.dp))
                // Requires an "@" in the email, a password of at least 8 characters when one is
                // needed, and a code of 6 to 10 digits when one is needed. For example, reset with
                // code "12345" stays disabled.
                Primary("确认${steps[method]}", enabled = email.contains("@") && (!password || secret.length >= 8) && (!verify || code.length in 6..10 && code.all(Char::isDigit))) {
                    // Only the fields the flow needs go into the map. Secret and code are cleared
                    // right after dispatch, without waiting for the result.
                    vm.account(method, buildMap {
                        put("email", email)
                        if (password) put("password", secret)
                        if (verify) put("code", code)
                    })
                    secret = ""
                    code = ""
                }
                Hint("注册后请切到验证邮箱。申请找回后，请用邮箱中的验证码重设密码。")
            }
        } else {
            Head(user.email)
            Hint("账号 ID  ${user.userId}")
            Hint("这里有 ${vm.rows.size} 条本机记录。退出后在此设备上隐藏并暂停本机提醒，日历账号可能独立同步。")
            Tap("退出登录") { confirm = "logout" }
            TextButton({ confirm = "delete" }) { Text("注销账号") }
        }
    }
    // confirm holds "logout" or "delete" and is passed on as the account method with an empty map.
    if (confirm != "") Notice(
        if (confirm == "delete") "确认注销账号？" else "确认退出登录？",
        if (confirm == "delete")
            "注销服务端账号并清除本机该账号的事项、设置和草稿，不删除系统日历事件，不会远程清理其他设备。"
        else "回到访客空间。保留本机账号数据和系统日历。",
        if (confirm == "delete") "确认注销" else "确认退出",
        { confirm = "" },
    ) {
        vm.account(confirm, emptyMap())
        confirm = ""
    }
}
