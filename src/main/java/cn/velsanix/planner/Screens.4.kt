/*
 * Compose building blocks for the planner screens: a frame that lays out its content in a row or a
 * column, date checks on candidate entries and items, and a top title bar. The title bar routes
 * its only action through the planner to the settings page.
 */
package cn.velsanix.planner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.velsanix.planner.core.Candidate

@Composable
private fun DockFrame(compact: Boolean, content: @Composable () -> Unit) {
    // In compact mode the children sit side by side and are vertically centred. Otherwise they
    // stack from the top, with 8 dp of extra top padding on the same gutter.
    if (compact) Row(modifier = gutter, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { content() }
    else Column(modifier = gutter.padding(top = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { content() }
}

// A span covers the given day if it starts before it and ends after it; an end exactly on
// that day only counts when the entry is all-day or doesn't end at midnight.
private fun Candidate.on(day: String): Boolean {
    // A candidate with no start day never matches.
    val s = day() ?: return false
    if (s == day) return true
    val e = endDate ?: return false
    // Days are compared as strings, so they must sort lexically. Example: a timed entry from the
    // 2nd to the 5th ending at 00:00 matches the 3rd and 4th, but not the 5th.
    return s < day && (e > day || e == day && (allDay || end != "00:00"))
}

/**
 * Because && binds tighter, a missing clock counts only for entries that aren't all-day. Any
 * leftover date options also make the item incomplete.
 */
private fun Item.incomplete(): Boolean = value.day() == null || !value.allDay && value.clock() == null || value.dateOptions.isNotEmpty()

@Composable
fun TitleBar(title: String, vm: Planner) {
    Row(modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 8.dp, bottom = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The weight of 1f gives the title all the spare width, which pushes the tool to the end
        // of the row.
        Text(text = title, modifier = Modifier.weight(1f).semantics { heading() }, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp)
        Tool(Symbol.PERSON, "账号与设置") { vm.go(Page.SETTINGS) }
    }
}
