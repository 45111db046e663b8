/*
 * Holds digest reminder settings and finds when the next daily or weekly digest falls. next needs
 * valid() and the matching on flag to return anything. It then scans today plus the next seven
 * days, skipping days by the weekday rule and skipping times that fall inside quiet().
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

data class DigestSettings(
    val daily: Boolean = false,
    val weekly: Boolean = false,
    val hour: String = "08:00",
    val weekHour: String = "18:00",
    val weekdaysOnly: Boolean = true,
    val weekDay: Int = 1,
    val quietFrom: String = "22:00",
    val quietUntil: String = "07:00",
    val paused: Boolean = false,
    val hide: Boolean = true,
) {
    /**
     * next calls this before it parses any of the clock strings.
     */
    fun valid(): Boolean = weekDay in 1..7 && listOf(hour, weekHour, quietFrom, quietUntil).all { Candidate.validClock(it) }

    fun quiet(t: LocalTime): Boolean {
        val a = LocalTime.parse(quietFrom)
        val b = LocalTime.parse(quietUntil)
        // When the start is later than the end, the window wraps past midnight: with 22:00–07:00,
        // 23:00 is quiet and 07:00 is not.
        return if (a <= b) t >= a && t < b else t >= a || t < b
    }

    fun next(now: ZonedDateTime, week: Boolean): ZonedDateTime? {
        if (!valid() || paused || (if (week) !weekly else !daily)) return null
        for (n in 0..7) {
            val d = now.toLocalDate().plusDays(n.toLong())
            // For the daily digest with weekdaysOnly set, Saturday and Sunday (day values 6 and 7)
            // are skipped.
            if (if (week) d.dayOfWeek.value != weekDay else weekdaysOnly && d.dayOfWeek.value > 5) continue
            val t = LocalTime.parse(if (week) weekHour else hour)
            if (quiet(t)) continue
            val at = d.atTime(t).atZone(now.zone)
            // Skips times that have already passed, and times that a daylight-saving gap has
            // moved.
            if (at <= now || at.toLocalTime() != t) continue
            return at
        }
        return null
    }

    fun cycle(d: LocalDate, week: Boolean): String = if (week) "w-${Schedule.monday(d)}" else "d-$d"
}
