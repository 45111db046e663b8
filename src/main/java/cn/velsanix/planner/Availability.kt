/*
 * Pairs a candidate event with busy rows. It reports the candidate's conflicts and suggests free
 * slots of the same length.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate
import java.time.LocalDate
import java.time.ZoneId

data class Availability(
    val value: Candidate,
    val exclude: String?,
    val rows: List<BusyTime>,
    val scope: String,
    val selected: Long?,
    val version: List<Pair<String, Int>>,
    val incomplete: Boolean = false,
) {
    val collisions get() = Schedule.conflicts(value, rows)

    fun slots(now: Long): List<Slot> {
        val interval = value.localInterval() ?: return emptyList()
        // All-day items and deadlines get no slot suggestions, and neither does a candidate with
        // no local interval.
        if (value.allDay || value.kind == "deadline") return emptyList()
        return Schedule.gaps(
            from = LocalDate.parse(value.date),
            zone = ZoneId.of(value.zoneId),
            now = maxOf(interval.first, now),
            busy = rows,
            minutes = (interval.second - interval.first) / 60000L,
            days = 1,
            max = 2,
        )
    }
}
