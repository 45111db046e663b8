/*
 * Defines day-stepping helpers, accessibility semantics for day cells, and the Things list screen.
 * Things derives its visible rows from planner.rows by status filter and search text, sorts them,
 * then shows a search field, filter chips, an optional draft-resume button and the rows in one
 * LazyColumn. The screen reads and writes Planner's query, filter and date fields directly.
 */
package cn.velsanix.planner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// Day stepping and day-cell semantics used by the Today screen.
private fun previousDay(planner: Planner, date: LocalDate) {
    // Steps from the date passed in rather than planner.date; LocalDate handles month and year
    // rollover, so 1 March becomes the last day of February.
    planner.date = date.minusDays(1)
}

private fun nextDay(planner: Planner, date: LocalDate) {
    planner.date = date.plusDays(1)
}

// Marks a day cell as selected, reads it out with a "today" suffix when it is
// today, and lets accessibility services switch the planner to that day.
private fun SemanticsPropertyReceiver.daySemantics(selected: Boolean, label: String, date: LocalDate, planner: Planner) {
    this.selected = selected
    contentDescription = label + if (date == planner.today) "，今天" else ""
    // Returning true reports the accessibility action as handled.
    onClick("切换到$label") {
        planner.date = date
        true
    }
}

@Composable
fun Things(planner: Planner) {
    // Filter 0: open, 1: open but missing a time, 2: done; then match the search text.
    val list = planner.rows
        .filter { if (planner.filter == 1) !it.done && incomplete(it) else if (planner.filter == 2) it.done else !it.done }
        .filter { listOfNotNull(it.value.title, it.value.location, it.value.notes, it.value.displayTime()).any { x -> x.contains(planner.query.trim(), true) } }
        .sortedWith(compareBy({ it.value.day() ?: "9999" }, { it.value.clock() }))

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            TitleBar("清单", planner)
            Column(gutter, Arrangement.Top, Alignment.Start) {
                OutlinedTextField(
                    planner.query,
                    { planner.query = it },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("搜索") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    singleLine = true,
                    shape = sheet
                )
                Strip {
                    var idx = 0
                    for (label in listOf("待办", "待补时间", "已完成")) {
                        // Copying to a fresh val per pass gives each click lambda its own index,
                        // so the third chip sets filter 2.
                        val i = idx++
                        Tap(label, i == planner.filter) { planner.filter = i }
                    }
                }
                if (planner.draft) {
                    Tap("继续未处理草稿") {
                        // Resumes at REVIEW when the batch already has picks, otherwise at INPUT.
                        planner.go(if (planner.batch.picks.isEmpty()) Page.INPUT else Page.REVIEW)
                    }
                }
                Line()
                if (list.isEmpty()) {
                    Spacer(Modifier.height(28.dp))
                    Hint("这里还没有事项。")
                }
            }
        }
        // Rows are keyed by id, which must be unique within the list.
        items(list.size, key = { index -> list[index].id }, itemContent = { index -> thingsItemContent(list, planner, index) })
    }
}
