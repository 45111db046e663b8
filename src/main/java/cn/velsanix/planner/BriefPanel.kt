/*
 * Renders the on-device brief and the digest subscription settings. BriefPanel only draws when the
 * BRIEF benefit is held. It builds a digest from the planner rows at a remembered time, then lists
 * planned items, deadlines, items needing a time and conflicts. Weekly mode adds free gaps and
 * suggested task–slot pairs, optionally narrowed by an AI request that needs per-use consent.
 * DigestPanel edits a local copy of DigestSettings and passes it to commitDigest. That function
 * checks benefit, notification access, validity and quiet hours before saving and rescheduling the
 * receiver.
 */
package cn.velsanix.planner

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

@Composable
fun BriefPanel(planner: Planner, weekly: Boolean) {
    val tools = planner.tools
    if (!tools.has(Benefit.BRIEF)) {
        Hint("核验已失效，请返回会员页刷新")
        return
    }
    // now is taken again only when planner.instant, the rows or the weekly flag change, so the
    // digest, labels and options stay stable across other recompositions.
    val now = remember(planner.instant, planner.rows, weekly) { tools.now() }
    val digest = remember(now, planner.rows) { Schedule.brief(planner.rows, now, weekly) }
    Hint(
        "本机清单 · ${now.format(
            DateTimeFormatter.ofPattern("M月d日 HH:mm")
        )} · ${now.zone.id}"
    )
    Hint("未查看其他设备或未关联的日历。点按事项可查看原记录。")
    Tap("订阅设置") { tools.open(Panel.SETTINGS) }
    if (digest.empty) {
        Head("暂无需要展示的事项")
        return
    }
    // Deadline-kind items are left out here because they have their own list; of the rest, only
    // items with a clock time or an all-day flag count as planned.
    PlanList(planner, now, if (weekly) "本周安排" else "今天的安排", digest.planned.filter { it.value.kind != "deadline" && (
        it.value.clock() != null || it.value.allDay) }
    )
    PlanList(
        planner,
        now,
        if (weekly) "本周截止 · 按时间先后" else "近三天截止",
        digest.deadlines
    )
    PlanList(planner, now, "待补时间", digest.pending)
    PlanList(planner, now, "已确认安排间的冲突", digest.conflicts)
    if (!weekly) return
    Head("本周可选空档")
    Hint("仅考察 08:00–20:00 的半小时空档，未排时长的任务也可能占用时间。")
    if (digest.gaps.isEmpty()) Hint("暂未找到可用时段")
    digest.gaps.forEach { Hint(it.label(now.zone)) }
    val options = remember(digest) { digest.options(now.zone) }
    Head("建议 · 尚未安排")
    if (options.isEmpty()) {
        Hint("没有符合空档且可补时间的本机待办。")
        return
    }
    Hint(
        "优先核对临近截止的事项。以下待办未指定优先级，按已有顺序列出。采纳后先核对改动。"
    )
    // The consent notice shows while askAi is true; both buttons reset it, and only the confirm
    // button calls tools.suggest with the current options.
    var askAi by remember { mutableStateOf(false) }
    if (planner.remote.configured && planner.session != null && planner.prefs.cloud) {
        Tap(
            if (tools.planning) "正在筛选…" else "请 AI 筛选空档",
            false,
            !tools.planning
        ) { askAi = true }
        if (askAi) {
            Notice(
                "本次发送可选时段？",
                "仅向代理与模型发送待办、时段的临时编号、时长，以及空的截止间隔。不会发送标题、地点或原文。",
                "同意本次发送",
                { askAi = false },
                { askAi = false; tools.suggest(options) }
            )
        }
    } else {
        Hint("本机建议 · 登录且启用云端后可另行授权 AI 筛选")
    }
    // AI-picked slots are used only while all of them are still among the current options;
    // otherwise each task and each slot is offered at most once from the local options.
    val picked = tools.slots.takeIf { it.isNotEmpty() && options.containsAll(it) }
    // The note is shown when AI picks apply or none exist; stale AI slots hide it and fall back
    // silently to local suggestions.
    if (picked != null || tools.slots.isEmpty()) Hint(tools.note)
    (picked ?: buildList {
        options.forEach { item ->
            if (none { it.task == item.task || it.slot == item.slot }) add(item)
        }
    }).forEach {
        Text(it.row.value.title)
        Hint(it.time.label(now.zone))
        Tap("采纳并核对") { tools.adopt(it) }
    }
}

@Composable
private fun PlanList(planner: Planner, now: ZonedDateTime, title: String, rows: List<Item>) {
    Head(title)
    if (rows.isEmpty()) Hint("暂无")
    rows.forEach {
        Tap(it.value.title) { planner.detail(it) }
        // The zone id is appended only when the item's zone differs from the panel's current zone.
        Hint(
            "${it.value.displayTime()}${if (it.value.zoneId == now.zone.id) "" else " · ${it.value.zoneId}"}"
        )
    }
    Line()
}

@Composable
fun DigestPanel(planner: Planner, activity: MainActivity, prefs: MemberPrefs) {
    val tools = planner.tools
    val membership = tools.has(Benefit.BRIEF)
    // The local draft is reseeded whenever prefs.digest changes, so a pause or close commit
    // replaces any unsaved edits.
    var value by remember(prefs.digest) { mutableStateOf(prefs.digest) }
    Head("仅在你选择后通知")
    Hint(
        "默认只在应用内查看。无内容、失效或错过发送窗口时保持安静。系统节电可能延迟或跳过通知。"
    )
    if (!planner.notifyAccess) Tap("允许本机通知") { activity.ask("notification") }
    if (prefs.digest.daily || prefs.digest.weekly) {
        Strip {
            Tap(
                if (prefs.digest.paused) "恢复订阅" else "暂停订阅"
            ) {
                // Pause and close commit straight from prefs.digest, not from the draft in value.
                commitDigest(
                    tools,
                    planner,
                    activity,
                    prefs,
                    prefs.digest.copy(paused = !prefs.digest.paused)
                )
            }
            Tap("关闭全部订阅") {
                commitDigest(
                    tools,
                    planner,
                    activity,
                    prefs,
                    prefs.digest.copy(
                        daily = false,
                        weekly = false,
                        paused = false
                    )
                )
            }
        }
    }
    Line()
    Tap(if (value.daily) "日报已选" else "选择日报", value.daily) {
        value = value.copy(daily = !value.daily)
    }
    if (value.daily) {
        Field("日报时间", value.hour) { value = value.copy(hour = it) }
        Tap(
            if (value.weekdaysOnly) "仅周一至周五" else "每天",
            value.weekdaysOnly
        ) { value = value.copy(weekdaysOnly = !value.weekdaysOnly) }
    }
    Tap(if (value.weekly) "周报已选" else "选择周报", value.weekly) {
        value = value.copy(weekly = !value.weekly)
    }
    if (value.weekly) {
        Field("周报时间", value.weekHour) { value = value.copy(weekHour = it) }
        Strip {
            "一二三四五六日".forEachIndexed { index, name ->
                Tap("周$name", value.weekDay == index + 1) {
                    // weekDay runs 1 to 7 with Monday as 1, from index + 1 over the seven day
                    // characters.
                    value = value.copy(weekDay = index + 1)
                }
            }
        }
    }
    Field("免打扰开始", value.quietFrom) { value = value.copy(quietFrom = it) }
    Field("免打扰结束", value.quietUntil) { value = value.copy(quietUntil = it) }
    Hint("起止相同表示不设免打扰。")
    Tap(
        if (value.hide) "锁屏隐藏摘要" else "锁屏可显示数量",
        value.hide
    ) { value = value.copy(hide = !value.hide) }
    // Without the benefit, saving is allowed only when both reports are off, so a non-member can
    // still switch subscriptions off.
    Primary("保存订阅", membership || !value.daily && !value.weekly) {
        commitDigest(tools, planner, activity, prefs, value)
    }
}

private fun commitDigest(
    workspace: MemberWorkspace,
    planner: Planner,
    activity: MainActivity,
    prefs: MemberPrefs,
    value: DigestSettings
) {
    // A paused or empty subscription skips the benefit and notification checks, since nothing will
    // be sent.
    val enabled = !value.paused && (value.daily || value.weekly)
    if (enabled) {
        if (!workspace.permit(Benefit.BRIEF)) return
        // After asking for permission nothing is saved; the user must press save again.
        if (!planner.notifyAccess) return activity.ask("notification")
    }
    if (!value.valid()) return planner.setError("时间请使用 24 小时制，如 08:00")
    // A null from next is treated as no send time falling outside the quiet window.
    if (enabled && value.daily && value.next(workspace.now(), false) == null)
        return planner.setError("订阅时间在免打扰区间内，请调整")
    if (enabled && value.weekly && value.next(workspace.now(), true) == null)
        return planner.setError("订阅时间在免打扰区间内，请调整")
    workspace.save(prefs.copy(digest = value))
    // The existing schedule is cancelled on every save and set again only when enabled; a false
    // result from schedule yields the channel warning instead of the success message.
    DigestReceiver.cancel(planner.app)
    planner.setFeedback(
        if (enabled && !DigestReceiver.schedule(planner.app)) "系统未接受调度，请检查通知渠道"
        else "已更新简报设置"
    )
}
