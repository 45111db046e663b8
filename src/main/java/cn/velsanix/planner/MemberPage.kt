/*
 * The member page, drawing the panel MemberWorkspace.panel names. ACCESS shows the membership
 * status the device holds for this space, a server check of it, notification capture with its
 * staged inbox, and links to the panels whose benefit is held. FILES shows the progress of a
 * shared file, its recognised text and the step that turns it into review candidates. SETTINGS is
 * the digest subscription, TODAY and WEEK the brief. Every panel shows its locked state when the
 * benefit is missing.
 */
package cn.velsanix.planner

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val statusText = mapOf(
    "active" to "会员有效",
    "inactive" to "未开通会员",
    "expired" to "会员已过期",
    "refunded" to "已退款",
    "revoked" to "权益已撤销",
    "unavailable" to "尚未核对权益",
)

private val benefitText = mapOf(
    Benefit.CAPTURE to "通知识别",
    Benefit.DOCUMENT to "文件识别",
    Benefit.LINK to "关联与冲突检查",
    Benefit.BRIEF to "简报与规划",
)

@Composable
fun MemberPage(planner: Planner, activity: MainActivity) {
    val tools = planner.tools
    val member = planner.app.member
    val owner = planner.owner
    // Reading changes makes the page recompose when the space, its settings or its queue change.
    val changes = member.changes
    val prefs = remember(changes, owner) { member.settings(owner) }
    Stack {
        when (tools.panel) {
            Panel.ACCESS -> AccessPanel(planner, activity, prefs)
            Panel.FILES -> FilesPanel(planner)
            Panel.SETTINGS -> {
                if (!tools.has(Benefit.BRIEF)) Hint("简报权益未核验或已失效，现在只能暂停或关闭已有订阅。", true)
                DigestPanel(planner, activity, prefs)
            }
            Panel.TODAY -> BriefPanel(planner, false)
            Panel.WEEK -> BriefPanel(planner, true)
        }
    }
}

@Composable
private fun AccessPanel(planner: Planner, activity: MainActivity, prefs: MemberPrefs) {
    val tools = planner.tools
    val member = planner.app.member
    val owner = planner.owner
    val access = member.status(owner)
    Head(statusText[access.status] ?: access.status)
    access.expiresAt?.let {
        Hint("有效期至 " + Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
    }
    Benefit.entries.forEach { Hint("${benefitText[it]} · ${if (tools.has(it)) "可用" else "未开通"}") }
    if (planner.session == null) {
        Hint("请先登录，再向服务端核对权益。")
        if (planner.remote.configured) Tap("账号管理") { planner.go(Page.ACCOUNT) }
    }
    Spacer(Modifier.height(12.dp))
    Primary("核对权益", planner.session != null && !planner.busy) { planner.billing("status") }
    Line()
    if (tools.has(Benefit.DOCUMENT)) Tap(Panel.FILES.title) { tools.open(Panel.FILES) }
    if (tools.has(Benefit.BRIEF)) {
        Tap(Panel.TODAY.title) { tools.open(Panel.TODAY) }
        Tap(Panel.WEEK.title) { tools.open(Panel.WEEK) }
    }
    // Without the benefit the subscription stays reachable only to pause or close it.
    if (tools.has(Benefit.BRIEF) || prefs.digest.daily || prefs.digest.weekly) {
        Tap(Panel.SETTINGS.title) { tools.open(Panel.SETTINGS) }
    }
    if (tools.has(Benefit.CAPTURE) || prefs.capture) CapturePanel(planner, activity, prefs)
}

/**
 * Capture is switched on only with the benefit, listener access and at least one source app;
 * Membership.save refuses otherwise. Staged notices join the review batch through transfer.
 */
@Composable
private fun CapturePanel(planner: Planner, activity: MainActivity, prefs: MemberPrefs) {
    val tools = planner.tools
    val member = planner.app.member
    val owner = planner.owner
    Head(benefitText[Benefit.CAPTURE].orEmpty())
    Hint(if (tools.grantPermission) "已允许读取通知" else "未允许读取通知")
    if (!tools.grantPermission && tools.has(Benefit.CAPTURE)) Tap("前往授权读取通知") {
        // The listener must be enabled to appear in the system list.
        member.componentEnabled(true)
        runCatching { activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
            .onFailure { activity.systemSettings() }
    }
    var sources by remember(prefs.sources) { mutableStateOf(prefs.sources.joinToString(", ")) }
    if (!prefs.capture) Field("来源应用（包名，以逗号分隔）", sources) { sources = it }
    else Hint("来源 · ${prefs.sources.joinToString("、")}")
    Tap(if (prefs.capture) "关闭通知识别" else "开启通知识别", prefs.capture) {
        if (prefs.capture) tools.save(prefs.copy(capture = false))
        else if (tools.permit(Benefit.CAPTURE)) {
            member.componentEnabled(true)
            tools.save(prefs.copy(capture = true, sources = sources.split(',', '，', ' ').map { it.trim() }.filter { it.isNotEmpty() }.toSet()))
        }
    }
    Hint("只识别所选应用的通知，候选先留在本机，加入核对后才会保存。")
    val inbox = remember(member.changes, owner) { member.inbox(owner) }
    if (inbox.pending.isEmpty()) return
    Head("待核对通知 ${inbox.pending.size} 条")
    inbox.pending.forEach {
        Text(it.candidate.title)
        Hint("${it.source} · ${reviewTime(it.candidate)}")
    }
    Strip {
        Tap("全部加入核对") { tools.transfer(inbox.pending) }
        Tap("全部忽略") { member.discard(owner, inbox.pending.mapTo(mutableSetOf()) { it.id }) }
    }
}

@Composable
private fun FilesPanel(planner: Planner) {
    val tools = planner.tools
    if (!tools.has(Benefit.DOCUMENT)) {
        Hint("文件识别权益未核验或已失效，请返回会员页核对。", true)
        return
    }
    Hint("从其他应用把图片或 PDF 分享到本应用，文字只在本机识别，整理后仍需逐条核对。")
    if (tools.progress.isNotEmpty()) {
        Hint(tools.progress)
        Tap("停止") { tools.cancelFile() }
    }
    val scan = tools.scan ?: return
    Head(scan.name)
    Hint("共 ${scan.pages} 页 · ${scan.lines.size} 行" + if (scan.blank > 0) " · 空白 ${scan.blank} 处" else "")
    Primary("整理为待核对事项", tools.progress.isEmpty() && !planner.busy) { tools.process() }
    Tap("放弃") { tools.cancelFile() }
    scan.lines.groupBy { it.page }.forEach { (page, lines) ->
        Head("第 $page 页")
        lines.forEach { Hint(if (it.ocr) "${it.text}（识别）" else it.text) }
    }
}
