package cn.velsanix.planner

import java.time.Instant
import java.time.ZoneId

/** Briefing summary, plus up to four same-day gap options for each of the
 *  first eight untimed local todos. */
data class Digest(
    val planned: List<Item>,
    val deadlines: List<Item>,
    val pending: List<Item>,
    val conflicts: List<Item>,
    val gaps: List<Slot>,
) {
    /**
     * conflicts and gaps are not consulted, so a briefing that holds only those counts as empty.
     */
    val empty: Boolean get() = planned.isEmpty() && deadlines.isEmpty() && pending.isEmpty()

    fun options(zone: ZoneId): List<Option> {
        val untimed = pending.filter { it.value.kind == "todo" && it.link == null &&
            it.value.clock() == null && it.value.dateOptions.isEmpty() && it.state == Status.LOCAL }.take(8)
        val result = mutableListOf<Option>()
        untimed.forEachIndexed { position, todo ->
            val task = position + 1
            val all = gaps.withIndex().map { (index, gap) -> index to gap }
                .filter { (_, gap) ->
                    val local = Instant.ofEpochMilli(gap.start).atZone(ZoneId.of(todo.value.zoneId))
                    val hour = local.hour
                    // A todo with a date only takes gaps on that date.
                    val targeted = todo.value.date == null || local.toLocalDate().toString() == todo.value.date
                    val period = when (todo.value.period) {
                        null -> true
                        "上午", "早上", "清晨" -> hour < 12
                        "下午", "午后" -> hour in 12..17
                        "中午" -> hour in 11..13
                        "傍晚", "晚上" -> hour >= 18
                        else -> false   // an unknown tag never matches
                    }
                    targeted && period && local.toLocalDate() == Instant.ofEpochMilli(gap.start).atZone(zone).toLocalDate()
                }
            all.take(4).forEach { (index, gap) ->
                result.add(Option(task, index + 1, todo, gap))
            }
        }
        return result
    }
}
