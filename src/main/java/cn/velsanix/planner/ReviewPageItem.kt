/*
 * Renders one row of a lazy review list for a Pick and its candidate, letting the user include,
 * edit, link or inspect it. ReviewPageItem holds the list and its collaborators, and invoke,
 * called with the row's index, reads that Pick and branches on candidate.intent. Only "create"
 * candidates get an enabled checkbox, smart controls, duration and reminder hints and a
 * save-location row. Other intents get a kind prefix, a notice and, except "inform", a link
 * button. Every user action is handed to vm calls, and the row's only local state is the saveable
 * expanded flag, which three separate controls toggle.
 */
package cn.velsanix.planner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps the rows and their shared collaborators, so one instance can draw any row by index; prefs
 * and choices are only passed through to the suggestion and choice strips.
 */
internal class ReviewPageItem(
    private val items: List<Pick>,
    private val vm: Planner,
    private val prefs: Prefs,
    private val choices: List<Pick>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise the List lookup throws IndexOutOfBoundsException.
        val pick = items[index]
        val candidate = pick.value
        // Only the exact intent "create" counts as creatable; every other value, unknown ones
        // included, takes the read-only branches below.
        val create = candidate.intent == "create"
        // An unrecognised intent yields an empty kind, so the title line then starts with just " ·
        // ".
        val kind = when (candidate.intent) {
            "reschedule" -> "改期"
            "cancel" -> "取消"
            "inform" -> "告知"
            else -> ""
        }
        // rememberSaveable keeps the expand state for this item across recomposition and
        // configuration change; it starts collapsed.
        val expanded = rememberSaveable(init = ReviewPageExpandedState)
        val rowDescription = if (create) "编辑候选" else "查看关联"
        // Unchecked rows use the variant colour, so excluded candidates read as dimmed.
        val rowText = if (pick.checked) {
            palette.onSurface
        } else {
            palette.onSurfaceVariant
        }

        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), Arrangement.Top, Alignment.Start) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Disabled for non-create intents, so only creatable candidates can be toggled
                // here, though every row still shows its pick.checked value.
                Checkbox(
                    checked = pick.checked,
                    onCheckedChange = ReviewPageSelect(vm, pick),
                    modifier = Modifier.semantics(properties = ReviewPageSemantics(candidate)),
                    enabled = create
                )
                // The minimum 48 dp height gives a usable touch target. A tap opens the editor for
                // create rows, the link page for other rows except "inform", and otherwise toggles
                // the same expanded flag as the bottom controls.
                Column(
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp).clickable(
                        onClickLabel = rowDescription,
                        onClick = ReviewPageOpen(create, vm, pick, candidate, expanded)
                    ).padding(top = 11.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = buildString {
                            // Example: intent "cancel" with title T renders as "取消 · T"; create
                            // rows show the title alone.
                            if (!create) {
                                append(kind)
                                append(" · ")
                            }
                            // ifEmpty replaces only a zero-length title; a title of spaces is
                            // shown as is.
                            append(candidate.title.ifEmpty { "请补充标题" })
                        },
                        color = rowText,
                        fontSize = 17.sp,
                        lineHeight = 24.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = reviewTime(candidate),
                        color = if (pick.checked) palette.primary else rowText,
                        fontSize = 15.sp,
                        lineHeight = 22.sp
                    )
                    // listOfNotNull drops a null location or notes, so with both null an empty
                    // string is passed.
                    Hint(
                        listOfNotNull(candidate.location, candidate.notes)
                            .joinToString(" · "),
                        emphasized = false
                    )
                    pick.origin?.let { Hint(it, emphasized = false) }
                    // Drops blank notes and the generic "missing time/date" and default-duration remarks
                    Hint(
                        (candidate.uncertainties + listOf(pick.warning)).asSequence()
                            .filter { it.isNotBlank() }
                            .filterNot { it in listOf("缺少具体时间", "时间待定", "缺少日期") }
                            .filterNot { it.startsWith("预计 30 分钟") }
                            .distinct().toList().joinToString(" · "),
                        emphasized = candidate.dateOptions.isNotEmpty() || pick.warning.isNotEmpty()
                    )
                    // Non-create rows always get a notice, with "inform" worded differently from
                    // other intents; unchecked create rows instead say the draft is kept.
                    if (!create) {
                        Hint(
                            if (candidate.intent == "inform") "仅供核对，不新增" else "须手动关联，单独确认",
                            emphasized = false
                        )
                    } else if (!pick.checked) {
                        Hint("本次未选，保留草稿", emphasized = false)
                    }
                }
                // Create rows get an edit tool calling the same vm.edit as the row tap;
                // "reschedule" and "cancel" get a link button, and "inform" gets neither.
                if (create) {
                    Tool(Symbol.EDIT, "编辑${candidate.title}", ReviewPageEdit(vm, pick))
                } else if (candidate.intent != "inform") {
                    Tap("关联", onClick = ReviewPageLink(vm, pick))
                }
            }
            Column(
                modifier = Modifier.padding(start = 48.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (create) {
                    // Passes null as the third argument and vm.change as the callback for
                    // changes.
                    SmartControls(vm, pick, null, ReviewPageChangeRef(vm))
                }
                if (candidate.dateOptions.isNotEmpty()) Strip {
                    ReviewPageChoices(candidate = candidate, vm = vm, pick = pick, prefs = prefs)(this)
                }
                // Offered only when a start and date are known but no end, the one case the
                // 30-minute default fills.
                if (create && candidate.start != null && candidate.end == null && candidate.date != null) {
                    Tap("接受预计 30 分钟，可修改", onClick = ReviewPageAccept(candidate, vm, pick, prefs))
                }
                if (create && candidate.suggestedReminder != null) {
                    // Reads the reminder checked non-null just above before formatting its minutes
                    // and reason.
                    val suggestion = candidate.suggestedReminder
                    Hint("AI 建议 · ${minuteText(suggestion.minutesBefore)}，${suggestion.reason}", emphasized = false)
                }
                if (create && candidate.requestedReminderMinutes != null) {
                    Hint("原文要求 · ${minuteText(candidate.requestedReminderMinutes)}", emphasized = false)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The save-location and reminder controls appear only for checked create
                    // picks; every other row shows the expand text instead.
                    if (create && pick.checked) {
                        val targetText = if (pick.calendar) "系统日历" else "仅存应用"
                        // When canCalendar() is false the row gets no click handler, so the
                        // location is shown but cannot be changed.
                        val canChoose = candidate.canCalendar()
                        Row(
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).then(
                                if (canChoose) {
                                    Modifier.clickable(
                                        onClickLabel = "更改保存位置",
                                        role = Role.Button,
                                        onClick = ReviewPageBump(vm, pick)
                                    )
                                } else {
                                    // The bare Modifier leaves the chain unchanged for the
                                    // non-clickable case.
                                    Modifier
                                }
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Icon and colour both follow pick.calendar, matching the text set
                            // from targetText.
                            Glyph(
                                if (pick.calendar) Symbol.TODAY else Symbol.PHONE,
                                if (pick.calendar) palette.primary else palette.onSurfaceVariant,
                                16.dp
                            )
                            Spacer(Modifier.width(5.dp))
                            Text(
                                text = targetText,
                                color = if (pick.calendar) palette.primary else palette.onSurfaceVariant,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                fontWeight = FontWeight.Medium
                            )
                            if (canChoose) Glyph(Symbol.DOWN, size = 15.dp)
                        }
                        // Shows the pick's reminder minutes, and a tap opens the editor for that
                        // candidate.
                        Text(
                            text = minuteText(pick.minutes),
                            modifier = Modifier.weight(1f)
                                .clickable(onClickLabel = "编辑提醒", onClick = ReviewPageOpenEditor(vm, pick))
                                .heightIn(min = 48.dp)
                                .padding(vertical = 14.dp),
                            color = palette.onSurfaceVariant,
                            fontSize = 13.sp,
                            lineHeight = 19.sp
                        )
                    } else {
                        // The label flips with expanded, and a tap on it toggles the same state as
                        // the tool beside it.
                        Text(
                            text = if (expanded.value) {
                                "收起原文"
                            } else {
                                "原文与操作"
                            },
                            modifier = Modifier.weight(1f).clickable(
                                onClick = ReviewPageExpandToggle(expanded)
                            ).heightIn(min = 48.dp).padding(vertical = 13.dp),
                            color = palette.primary,
                            fontSize = 14.sp
                        )
                    }
                    // Always shown; the title in its label keeps each row's button distinguishable
                    // to accessibility services.
                    Tool(
                        if (expanded.value) Symbol.UP else Symbol.DOWN,
                        if (expanded.value) "收起原文与操作，${candidate.title}" else "展开原文与操作，${candidate.title}",
                        ReviewPageExpandToggleAlt(expanded)
                    )
                }
                // When expanded, the row shows the evidence text and the choice strip.
                if (expanded.value) {
                    Hint(
                        "${if (candidate.sourceOffset >= 0) "原文第 ${candidate.sourceOffset + 1} 字起  " else ""}${candidate.evidence}",
                        emphasized = false
                    )
                    Strip {
                        ReviewPageActions(create = create, vm = vm, pick = pick, choices = choices)(this)
                    }
                }
            }
            // The divider is inset 12 dp on both sides, under the row's own 8 dp padding.
            Box(Modifier.padding(horizontal = 12.dp)) {
                Line()
            }
        }
    }

}
