/*
 * Builds the agenda for the planner's selected date as one lazy list. Unfinished rows on that date
 * are split into scheduled and unscheduled groups, and the scheduled ones are sorted. It then
 * renders a briefing line, a date header, a Board per row and a fallback message when nothing
 * falls on the day.
 */
package cn.velsanix.planner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable fun Today(planner: Planner) {
    val day = planner.date
    // The year is left out of the header when the shown date is in the current year.
    val header = day.format(DateTimeFormatter.ofPattern(
        if (day.year == planner.today.year) "M月d日  EEEE" else "yyyy年M月d日  EEEE", Locale.CHINA))
    val pending = planner.rows.filterNot { it.done }
    val items = pending.filter { on(it.value, day.toString()) }
    // All-day or clocked items are scheduled; the rest have no time on this day.
    val (timed, untimed) = items.partition { it.value.allDay || it.value.clock() != null }
    // Items carried over from an earlier date sort first, the rest by their clock time.
    val sorted = timed.sortedWith(compareBy { row ->
        if (row.value.date?.let { it < day.toString() } == true) "" else row.value.clock() ?: ""
    })
    val anytime = pending.count { it.value.day() == null }   // undated

    // The single "now" line: the earliest timed item that hasn't begun yet today.
    val now = planner.instant.toEpochMilli()
    // The now line only appears when the shown date is today.
    val nowRow: Item? = if (day == planner.today)
        // Rows without a begin time count as 0 and fail the test. For example, at 9:30 with rows
        // at 9:00 and 10:00, the 10:00 row is chosen.
        timed.filter { !it.value.allDay && (it.value.beginMillis() ?: 0L) >= now }
            .minByOrNull { it.value.beginMillis() ?: Long.MAX_VALUE }
    else null
    val compact = compactWindow()

    LazyColumn(Modifier.fillMaxSize().testTag("agenda")) {
        item {
            Text(planner.briefing, color = Ink2,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 16.dp, top = 6.dp))
        }
        // The date header with the day stepping (前一天 / 回到今天 / 后一天, and the day strip in a tall window).
        // `Today` shows only what belongs to this day: the timed rows with the now line, then the
        // 未排定 rows, then the link to what 清单's 待补时间 filter lists.
        todayLazyContent(sorted, untimed, planner.rows.count { !it.done && incomplete(it) }, compact, header, planner, day, items, nowRow)
        // A count of pending undated rows from the whole planner wins over the empty-planner
        // message and the free-day message.
        if (items.isEmpty()) item {
            Text(
                if (anytime > 0) "没有定了日子的事——$anytime 件待定"
                else if (planner.rows.isEmpty()) "还没有事项——点「待定」记第一条"
                else "今天没有安排——安心做自己的事",
                style = MaterialTheme.typography.bodyMedium, color = Ink2,
                modifier = Modifier.padding(24.dp))
        }
    }
}

/*
 * Renders one planner item as a row with two tap targets: the main area opens the item's detail
 * through vm.detail, and a trailing toggle calls vm.done. When day is true, a fixed-width time
 * column and a dot come before the title; otherwise the title carries its own time hint
 * underneath. A non-empty marker switches the colours and weight to the tagged style and adds a
 * badge.
 */
// Draws one planner list row: its time, title, hints, optional tag badge and done toggle.

@Composable
fun ListRow(row: Item, vm: Planner, day: Boolean, marker: String = "") {
    // A single flag drives the primary colour, SemiBold weight, dot colour and badge together.
    val tagged = marker.isNotEmpty()
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).clickable(onClickLabel = "查看详情") { vm.detail(row) }.heightIn(min = 56.dp).padding(vertical = 14.dp), verticalAlignment = Alignment.Top) {
            if (day) {
                // The time column grows with the font scale, clamped to 1–1.5: 66dp at scale 1,
                // and 99dp at scale 1.5 or above, such as 2.0.
                Column(Modifier.width(66f * LocalDensity.current.fontScale.coerceIn(1f, 1.5f).dp)) {
                    // Checked in order: all-day items first; a timed item whose day() differs from
                    // vm.date gets the overnight label; otherwise clock(), then period, then the
                    // fallback. tnum keeps the digits equal width so times line up.
                    Text(if (row.value.allDay) "全天" else if (row.value.day() != vm.date.toString() && !row.value.allDay) "跨夜" else row.value.clock() ?: row.value.period ?: "待定", color = if (tagged) palette.primary else palette.onSurface, fontSize = 16.sp, fontWeight = if (tagged) FontWeight.SemiBold else FontWeight.Medium, lineHeight = 24.sp, style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"))
                    // Deadline items win; the multi-day label shows only when the item is on the
                    // shown date and endDate differs from date; otherwise end, or empty.
                    Hint(if (row.value.kind == "deadline") "截止" else if (!(row.value.day() != vm.date.toString() && !row.value.allDay) && row.value.endDate != null && row.value.date != row.value.endDate) "跨日" else row.value.end ?: "", false)
                }
                Box(Modifier.padding(top = 8.dp, end = 10.dp).size(8.dp).background(if (tagged) palette.primary else palette.outlineVariant, CircleShape))
            }
            Column(Modifier.weight(1f)) {
                // The day view allows 3 title lines and the list view allows 5.
                Text(row.value.title, color = if (tagged) palette.primary else palette.onSurface, fontSize = 17.sp, fontWeight = if (tagged) FontWeight.SemiBold else FontWeight.Medium, lineHeight = 24.sp, maxLines = if (day) 3 else 5, overflow = TextOverflow.Ellipsis)
                if (!day) Hint(row.value.displayTime(), false)
                if (!row.value.location.isNullOrBlank()) Text(row.value.location, color = palette.onSurfaceVariant, fontSize = 14.sp, lineHeight = 21.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Shown only for timed items whose zone differs from the device's default zone.
                if (day && !row.value.allDay && row.value.zoneId != ZoneId.systemDefault().id) Hint(row.value.zoneId, false)
                if (tagged) Text(marker, Modifier.padding(top = 4.dp).background(palette.secondaryContainer, sheet).padding(9.dp, 2.dp), color = palette.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp)
                row.minutes?.let { Hint(minuteText(it), false) }
                // A non-empty reason shows the state text, not the reason itself.
                if (row.reason.isNotEmpty()) Hint(row.state.text, true)
            }
        }
        // The icon and spoken label follow done, and the label names the title so screen readers
        // can tell rows apart.
        Tool(if (row.done) Symbol.CHECK else Symbol.CIRCLE, if (row.done) "恢复待办，${row.value.title}" else "标为完成，${row.value.title}") { vm.done(row) }
    }
    // The divider sits after the whole row, toggle included.
    Box(gutter) { Line() }
}

/*
 * One row of Today. A row with a time on the shown day is drawn by TodayItemContent, which marks
 * it 进行中 while it runs today, or 下一件 when it is today's earliest timed row not yet begun (the
 * row Today draws the NowLine under); any other row is drawn by TodayUpcomingItemContent. mobile
 * is the compact-window flag Today passes along; both kinds of row look the same either way.
 */
@Composable
fun LazyItemScope.Board(planner: Planner, row: Item, mobile: Boolean) {
    if (row.value.allDay || row.value.clock() != null) {
        val now = planner.instant.toEpochMilli()
        val day = planner.date
        // The same choice as Today's now line: pending, timed, not all-day, begins at or after now.
        val upcoming = remember(planner.rows, day, planner.today, now) {
            if (day != planner.today) null
            else planner.rows.filter { !it.done && on(it.value, day.toString()) && !it.value.allDay && it.value.clock() != null && (it.value.beginMillis() ?: 0L) >= now }
                .minByOrNull { it.value.beginMillis() ?: Long.MAX_VALUE }
        }
        with(TodayItemContent(listOf(row), day, planner, now, upcoming)) { invoke(0) }
    } else with(TodayUpcomingItemContent(listOf(row), planner)) { invoke(0) }
}

/*
 * Today's now line: a dot and a 2dp rule in the primary color across the gutter, read out as 现在.
 */
@Composable
fun NowLine() {
    Row(gutter.padding(vertical = 2.dp).semantics { contentDescription = "现在" }, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(palette.primary, CircleShape))
        HorizontalDivider(Modifier.weight(1f), thickness = 2.dp, color = palette.primary)
    }
}
