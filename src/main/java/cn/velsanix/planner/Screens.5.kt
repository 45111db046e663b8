/*
 * Builds the Today screen's scrolling content as entries in a lazy list. There is one header
 * entry, then a keyed row for each timed item, an optional section label, a keyed row for each
 * untimed item and an optional footer link. Every tap writes straight into the shared Planner
 * (date, selection, filter, query) or calls one of its actions, so the list recomposes from the
 * new state. The compact flag chooses between a single header row and a title bar with a strip of
 * neighbouring days.
 */
package cn.velsanix.planner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Body of the Today screen's lazy list: the day header with its previous and next buttons, the
// item lists, and the hints shown when a day has nothing planned or items still lack a time.
private fun LazyListScope.todayLazyContent(
    timedItems: List<Item>,
    untimedItems: List<Item>,
    untimedCount: Int,
    compact: Boolean,
    dayTitle: String,
    planner: Planner,
    date: LocalDate,
    dayItems: List<Item>,
    focused: Item?,
    timersNow: Long,
) {
    // Header, divider and empty-day hint form one lazy item, so they always scroll together and
    // stay first.
    item {
        // In the compact row the title takes the spare width through weight(1f), which pushes the
        // buttons to the end. The return-to-today link shows on every date here, while the wide
        // layout hides it on today itself.
        if (compact) {
            Row(gutter, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(dayTitle, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).semantics { heading() })
                Tool(Symbol.LEFT, "前一天") { goToPreviousDay(planner, date) }
                Tap("回到今天") { planner.date = planner.today }
                Tool(Symbol.RIGHT, "后一天") { goToNextDay(planner, date) }
                Tool(Symbol.PERSON, "账号与设置") { planner.go(Page.SETTINGS) }
            }
        } else {
            TitleBar(dayTitle, planner)
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Tool(Symbol.LEFT, "前一天") { goToPreviousDay(planner, date) }
                // BoxWithConstraints measures the space left between the two arrow buttons, so the
                // day strip adapts to that width rather than to the screen's width.
                BoxWithConstraints(Modifier.weight(1f)) {
                    // Show two days on each side only when there is room and the font is not enlarged.
                    val radius = if (maxWidth >= 240.dp && LocalDensity.current.fontScale <= 1.25f) 2 else 1
                    Row(verticalAlignment = Alignment.Top) {
                        // The range is inclusive, so radius 2 gives five equally weighted cells
                        // and radius 1 gives three, with the selected date always in the middle.
                        for (offset in -radius..radius) {
                            val itemDate = date.plusDays(offset.toLong())
                            val selected = date == itemDate
                            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so
                            // subtracting 1 indexes the seven-character string at 0 to 6. Today's
                            // cell replaces the weekday with its own label.
                            val weekLabel = if (itemDate == planner.today) "今天" else "周${"一二三四五六日"[itemDate.dayOfWeek.value - 1]}"
                            // Colour precedence: the selected day wins and pairs with the primary
                            // fill set below, today comes next, and every other day is muted.
                            val dayNumberColor = if (selected) palette.onPrimary else if (itemDate == planner.today) palette.primary else palette.onSurfaceVariant
                            val title = itemDate.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))
                            // clearAndSetSemantics drops the two child Text labels from
                            // accessibility, so screen readers announce only what
                            // describeDaySemantics sets for the cell.
                            Column(
                                Modifier.weight(1f)
                                    .heightIn(min = 52.dp)
                                    .clickable(role = Role.Button) { planner.date = itemDate }
                                    .clearAndSetSemantics { describeDaySemantics(selected, title, itemDate, planner, this) },
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Column(
                                    Modifier.background(if (selected) palette.primary else Color.Transparent, RoundedCornerShape(12.dp))
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Top,
                                ) {
                                    Text(weekLabel, fontSize = 12.sp, color = dayNumberColor, lineHeight = 18.sp)
                                    Text("${itemDate.dayOfMonth}", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = dayNumberColor, lineHeight = 22.sp)
                                }
                            }
                        }
                    }
                }
                Tool(Symbol.RIGHT, "后一天") { goToNextDay(planner, date) }
            }
            if (date != planner.today) {
                Box(gutter, contentAlignment = Alignment.TopStart) { Tap("回到今天") { planner.date = planner.today } }
            }
        }
        // The compact header has no day strip above the divider, so the divider gets no extra top
        // gap there.
        Box(gutter.padding(top = if (compact) 0.dp else 14.dp, bottom = 6.dp), contentAlignment = Alignment.TopStart) { Line() }
        // Checks dayItems rather than the two lists passed in, and words the hint differently for
        // today than for other dates.
        if (dayItems.isEmpty()) Box(gutter.padding(top = 40.dp, bottom = 20.dp), contentAlignment = Alignment.TopStart) {
            Hint(if (date == planner.today) "今天还没有安排。" else "这天还没有安排。")
        }
    }
    // Ids serve as keys, so row state follows its item when the list reorders. Ids must also be
    // unique across both the timed and untimed lists, because a lazy list rejects duplicate keys.
    items(timedItems, key = { it.id }) { item ->
        val task = item.task
        // Branch order matters: a done task shows as done even if it is the started task, and the
        // timer appears only while viewing today.
        when {
            task is TaskItem && task.status == TaskStatus.DONE -> {
                // A task without a time is labelled as all-day. The note comes from the last entry
                // of item.lines and is left out when there are no lines.
                val timePart = task.time?.format(Instant.TIME) ?: "全天"
                val name = task.name.ifBlank { "没有标题" }
                DoneEntry("$timePart $name", item.lines.lastOrNull()?.let { "备注：$it" }) { planner.reopenTask(item) }
            }
            date == planner.today && planner.startedTaskId == item.id -> {
                Timer(item, timersNow, { planner.confirmCompleteTask(item) }, { planner.cancelStartedTask(item) })
            }
            else -> {
                val mightBeFocused = date == planner.today && item.key !in planner.set
                // due needs a task time, a due moment at or before timersNow, and either no
                // focused item or this being the focused one. For example, while item A is
                // focused, an overdue item B gets due = false.
                FocusRepeat(item, planner, mightBeFocused = mightBeFocused, focused = focused,
                    due = task?.time != null && item.due <= timersNow && (focused == null || item.id == focused.id),
                    onDone = { planner.confirmCompleteTask(item) },
                    onStart = { planner.startTask(item, timersNow) },
                    onSnooze = { seconds -> planner.snooze(item, seconds) })
            }
        }
    }
    if (untimedItems.isNotEmpty()) item {
        Box(gutter.padding(top = 16.dp, bottom = 8.dp), contentAlignment = Alignment.TopStart) {
            Text("未排定", fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.semantics { heading() })
        }
    }
    items(untimedItems, key = { it.id }) { item ->
        val task = item.task
        // Untimed done tasks are always labelled as all-day, since they have no time to show.
        if (task is TaskItem && task.status == TaskStatus.DONE) {
            val doneName = task.name.ifBlank { "没有标题" }
            DoneEntry("全天 $doneName", item.lines.lastOrNull()?.let { "备注：$it" }) { planner.reopenTask(item) }
        } else {
            // Tasks are started, active items with people go to the people check, other active
            // items to confirmCheck, and anything else is checked off. Tapping the row body only
            // selects the item.
            LiveRow(item, onDone = {
                when {
                    task is TaskItem -> planner.startTask(item)
                    item.active -> if (item.peoples.isNotEmpty()) planner.confirmPeopleCheck(item) else planner.confirmCheck(item)
                    else -> planner.checkOff(item)
                }
            }) { planner.selected = item }
        }
    }
    // untimedCount is passed in separately from untimedItems, and the footer shows only when it is
    // positive. Filter and query are set before go(Page.LIST), so the list page opens with those
    // values already in place.
    if (untimedCount > 0) item {
        Box(gutter.padding(top = 16.dp), contentAlignment = Alignment.TopStart) {
            Tap("还有 $untimedCount 件事待补时间") {
                planner.filter = 1
                planner.query = ""
                planner.go(Page.LIST)
            }
        }
    }
}
