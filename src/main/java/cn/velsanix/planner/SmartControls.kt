/*
 * Member checks for one pick, behind the LINK benefit: a button runs MemberWorkspace.check against
 * the local rows and the chosen calendar, then the result lists the clashes found and, when there
 * are any, free slots of the same length that day. Choosing a slot moves the pick there and checks
 * it again. A result taken for other times than the pick now holds is reported as outdated.
 */
package cn.velsanix.planner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.ZoneId

@Composable
fun SmartControls(vm: Planner, pick: Pick, original: Item?, onChange: (Pick) -> Unit) {
    val tools = vm.tools
    if (!tools.has(Benefit.LINK)) return
    val c = pick.value
    // Deadlines and undated picks have no time to compare.
    if (c.kind == "deadline" || c.day() == null) return
    val result = tools.checks[pick.id]
    val running = tools.checking == pick.id
    Tap(
        if (running) "正在检查…" else if (result == null) "检查冲突与空档" else "重新检查",
        false,
        tools.checking == null && c.validationError() == null
    ) { tools.check(pick, original) }
    if (result == null) return
    if (result.value != c) {
        Hint("时间已改动，上次的检查结果已过期")
        return
    }
    Hint(result.scope, result.incomplete)
    val clashes = result.collisions
    if (clashes.isEmpty()) {
        Hint("未发现时间冲突")
        return
    }
    clashes.forEach {
        Hint(
            "与「${it.label}」" + (if (it.noInterval) "时段相近" else "重叠 ${it.minutes} 分钟") +
                if (it.recurring) " · 周期安排" else "",
            true
        )
    }
    val zone = runCatching { ZoneId.of(c.zoneId) }.getOrDefault(ZoneId.systemDefault())
    // Slots are worked out again only when the result or the planner's clock tick changes.
    val slots = remember(result, vm.instant) { result.slots(tools.now().toInstant().toEpochMilli()) }
    if (slots.isEmpty()) {
        Hint("当天未找到同样时长的空档")
        return
    }
    Hint("可改到以下空档：")
    Strip {
        slots.forEach { slot ->
            Tap(slot.label(zone)) {
                val next = pick.change(slot.forCandidate(c))
                onChange(next)
                tools.check(next, original)
            }
        }
    }
}
