/*
 * Counts the checked picks by destination (system calendar or app only) and validates the
 * selection, returning the first problem as a user-facing message, or null when every selected
 * pick passes.
 */
package cn.velsanix.planner

data class Review(val picks: List<Pick>) {
    val selected get() = picks.filter { it.checked }
    val calendarCount get() = selected.count { it.calendar }
    val summary get() = "写入系统日历 $calendarCount 条 · 仅存应用 ${selected.count { !it.calendar }} 条 · 未选 ${picks.count { !it.checked }} 条"

    fun error(target: Target?, now: Long): String? {
        if (selected.isEmpty()) return "尚未选择事项"
        for (pick in selected) {
            val item = pick.value
            if (item.intent != "create") return "请先手动关联已有事项"
            item.validationError()?.let { return it }
            if (pick.calendar && !item.canCalendar()) return "请确认日期和结束时间"
            if (pick.calendar && target == null) return "请先在设置中选择日历，或仅存应用"
            // A pick with reminder minutes fails when reminderAt gives null, which is treated as
            // 0, or any time not later than now.
            pick.minutes?.let { if ((item.reminderAt(it) ?: 0L) <= now) return "提醒已过或时间不完整，请调整或关闭" }
            if (pick.calendar && pick.minutes != null && target?.alerts != true) return "目标日历不支持提醒"
        }
        return null
    }
}
