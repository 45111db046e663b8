/*
 * Builds the agenda for the planner's selected date as one lazy list. Unfinished rows on that date
 * are split into scheduled and unscheduled groups, and the scheduled ones are sorted. It then
 * renders a briefing line, a date header, a Board per row and a fallback message when nothing
 * falls on the day.
 */
package cn.velsanix.planner

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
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
        item { Text(header, style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) }
        // `Today` shows only what belongs to this day.
        itemsIndexed(sorted, key = { _, it -> "d${it.value.text}_${it.value.clock()}_${it.value.day()}_${it.value.allDay}" }) { _, row ->
            Board(planner, row, mobile = compact)
            // Uses an identity check, so only the chosen row instance gets the line.
            if (row === nowRow) NowLine()
        }
        itemsIndexed(untimed, key = { _, it -> "t${it.value.text}_${it.value.clock()}_${it.value.day()}_${it.value.allDay}" }) { _, row ->
            Board(planner, row, mobile = compact)
        }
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
