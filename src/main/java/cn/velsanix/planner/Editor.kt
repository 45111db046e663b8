/*
 * The edit page. It edits planner.edit, a pick of the draft or of a stored row opened from its
 * details, in place, so the edit outlives a trip to settings from the header; it shows the
 * candidate's validationError as the user types; saving stays off while there is one. A draft
 * pick (no current row) goes back to the review through finishEdit, split and merge parts
 * included. A stored row is revised in place, keeping the calendar it is linked to or else the
 * preferred one; rows waiting for a manual check or removal can't be edited. The top line is the
 * review row's reviewTime (ReviewPage.kt).
 */
package cn.velsanix.planner

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.velsanix.planner.core.Candidate
import java.time.ZoneId

private val kinds = listOf("todo" to "待办", "event" to "日程", "deadline" to "截止")
private val periods = listOf("上午", "中午", "下午", "晚上")
// The reminder choices offered everywhere else (Preferences), plus an hour.
private val reminders = listOf<Int?>(null, 0, 15, 30, 60)

// Blank input clears the field.
private fun String.orNull(): String? = trim().ifEmpty { null }

/**
 * Deadlines keep their day and clock in dueDate/dueTime, so switching to or from a deadline moves
 * them over and clears what a deadline must not carry.
 */
private fun Candidate.kindTo(next: String): Candidate = when {
    next == kind -> this
    next == "deadline" -> copy(kind = next, dueDate = date, dueTime = start, date = null, start = null, end = null, endDate = null, allDay = false)
    kind == "deadline" -> copy(kind = next, date = dueDate, start = dueTime, dueDate = null, dueTime = null)
    else -> copy(kind = next)
}

// An all-day item carries only its date (and an optional last day); the timed end date goes.
private fun Candidate.allDayTo(on: Boolean): Candidate =
    if (on) copy(allDay = true, start = null, end = null, period = null, endDate = null) else copy(allDay = false, endDate = null)

/**
 * What the user settles here drops the notes that asked for it, as chooseDate and
 * Slot.forCandidate do: a valid day drops 日期待定, and a valid start or all-day then also drops
 * the notes on the missing time, the parser's unreadable-time note among them.
 */
private fun Candidate.settled(): Candidate {
    if (day()?.let { Candidate.validDay(it) } != true) return this
    val timed = allDay || clock()?.let { Candidate.validClock(it) } == true
    return copy(uncertainties = uncertainties.filterNot {
        "日期待定" in it || timed && ("缺少具体时间" in it || "未能识别时间表达" in it)
    })
}

@Composable
fun Editor(planner: Planner, activity: MainActivity) {
    val pick = planner.edit
    if (pick == null) {
        Stack {
            Hint("没有正在编辑的事项")
            Tap("返回") { planner.back() }
        }
        return
    }
    val row = planner.current
    if (row != null && (row.state == Status.CHECK || row.state == Status.DELETING)) {
        Stack {
            Head(row.value.title)
            Hint("该事项${row.state.text}，请先打开系统日历手动核对，暂不能编辑。", true)
            Tap("返回") { planner.back() }
        }
        return
    }
    val zoneShown = remember(pick.id) { pick.value.zoneId != ZoneId.systemDefault().id }
    val c = pick.value
    val update = { next: Candidate -> planner.edit = pick.copy(value = next.settled()) }
    // A stored row keeps its linked calendar, or the preferred one when it has none, as
    // Planner.revise requires; draft picks go to the preferred calendar.
    val target = row?.link?.calendar ?: planner.prefs.target
    val error = c.validationError()
    val canCalendar = c.canCalendar() && target != null
    // The calendar choice only holds while the candidate still fits a calendar target.
    val result = pick.copy(calendar = pick.calendar && canCalendar)
    Stack {
        Text(reviewTime(c), color = palette.primary)
        Field("标题", c.title) { update(c.copy(title = it)) }
        Head("类型")
        Strip {
            kinds.forEach { (id, name) -> Tap(name, c.kind == id) { update(c.kindTo(id)) } }
        }
        if (c.kind == "deadline") {
            Field("截止日期（YYYY-MM-DD）", c.dueDate.orEmpty()) { update(c.copy(dueDate = it.orNull())) }
            Field("截止时刻（HH:mm，可不填）", c.dueTime.orEmpty()) { update(c.copy(dueTime = it.orNull())) }
        } else {
            Field("日期（YYYY-MM-DD）", c.date.orEmpty()) { update(c.copy(date = it.orNull())) }
            Tap("全天", c.allDay) { update(c.allDayTo(!c.allDay)) }
            if (c.allDay) {
                Field("最后一天（多日时填写）", c.endDate.orEmpty()) { update(c.copy(endDate = it.orNull())) }
            } else {
                Field("开始（HH:mm）", c.start.orEmpty()) { update(c.copy(start = it.orNull())) }
                Field("结束（HH:mm）", c.end.orEmpty()) { update(c.copy(end = it.orNull())) }
                Field("结束日期（跨夜时填写）", c.endDate.orEmpty()) { update(c.copy(endDate = it.orNull())) }
                Head("时段")
                Strip {
                    Tap("不限", c.period == null) { update(c.copy(period = null)) }
                    (periods + listOfNotNull(c.period)).distinct().forEach {
                        Tap(it, c.period == it) { update(c.copy(period = it)) }
                    }
                }
                Hint("有具体时刻时不选时段。")
            }
        }
        if (c.dateOptions.isNotEmpty()) {
            Head("选择日期")
            Hint("原文的日期有几种理解，请选定一个。")
            Strip { c.dateOptions.forEach { Tap(it) { update(c.chooseDate(it)) } } }
        }
        Field("地点", c.location.orEmpty()) { update(c.copy(location = it.ifBlank { null })) }
        Field("备注", c.notes.orEmpty()) { update(c.copy(notes = it.ifBlank { null })) }
        if (zoneShown) Field("时区", c.zoneId) { update(c.copy(zoneId = it.trim())) }
        Head("提醒")
        Strip {
            (reminders + listOfNotNull(pick.minutes, c.requestedReminderMinutes, c.suggestedReminder?.minutesBefore))
                .distinct().sortedWith(nullsFirst(naturalOrder())).forEach { minutes ->
                    Tap(minuteText(minutes), pick.minutes == minutes) { planner.edit = pick.copy(minutes = minutes) }
                }
        }
        pick.minutes?.let { if (error == null && c.reminderAt(it) == null) Hint("全天、待选日期或缺少时刻的事项无法定时提醒", true) }
        Head("保存位置")
        Strip {
            Tap(Status.LOCAL.text, !result.calendar) { planner.edit = pick.copy(calendar = false) }
            if (canCalendar) Tap("系统日历 · ${target?.name}", result.calendar) { planner.edit = pick.copy(calendar = true) }
        }
        if (!c.canCalendar()) Hint("有日期和起止时刻，或全天的日程，才能写入系统日历。")
        else if (target == null) {
            Hint("尚未选择目标日历。")
            Tap(if (planner.access) "选择日历" else "授权并选择日历") {
                if (planner.access) planner.go(Page.SETTINGS) else activity.ask("calendar")
            }
        }
        if (planner.tools.has(Benefit.LINK)) SmartControls(planner, pick, row) { planner.edit = it }
        if (c.evidence.isNotBlank()) {
            Head("原文")
            Hint(c.evidence)
        }
        Spacer(Modifier.height(16.dp))
        if (error != null) Hint(error, true)
        Primary(if (row == null) "完成编辑" else "保存修改", error == null && !planner.busy) {
            if (row == null) planner.finishEdit(result)
            else {
                // revise only accepts the pick planner.edit holds.
                planner.edit = result
                planner.revise(result, row, target)
            }
        }
    }
}
