/*
 * Holds a time range in epoch milliseconds and turns it into candidate fields or a display label.
 * forCandidate renders both ends in the candidate's own zone, so the written dates and times
 * follow that zone rather than the device's.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

data class Slot(
    val start: Long,
    val end: Long
) {
    /** Moves the candidate to this slot and drops the uncertainties about a missing time or date. */
    fun forCandidate(c: Candidate): Candidate {
        // ZoneId.of throws if the candidate's zoneId is not a valid zone ID.
        val zone = ZoneId.of(c.zoneId)
        val anchor = Instant.ofEpochMilli(start).atZone(zone)
        val completion = Instant.ofEpochMilli(end).atZone(zone)
        // The copy takes the exact dates and times of this slot in the candidate's zone, and
        // period is cleared because the time is now exact.
        return c.copy(
            date = anchor.toLocalDate().toString(),
            period = null,
            start = anchor.format(hm),
            endDate = completion.toLocalDate().toString(),
            end = completion.format(hm),
            uncertainties = c.uncertainties
                .filterNot { uncertainty ->
                    uncertainty.contains("缺少具体时间") ||
                        uncertainty.contains("日期待定")
                }
        )
    }

    fun label(zone: ZoneId): String {
        val start = Instant.ofEpochMilli(start).atZone(zone)
        val end = Instant.ofEpochMilli(end).atZone(zone)
        // Only the start carries the date, so a slot from 23:00 to 01:00 the next day shows the
        // start date followed by 23:00–01:00.
        val date = start.format(DateTimeFormatter.ofPattern("M月d日 EEE HH:mm", Locale.CHINA))
        return "$date–${end.format(hm)}"
    }

    companion object {
        /**
         * Locale.ROOT keeps this time format independent of the device locale.
         */
        private val hm: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    }
}
