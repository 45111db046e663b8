/*
 * Derives calendar facts from planner rows as epoch-millisecond intervals compared through
 * overlap. busy turns open timed rows into BusyTime intervals, which conflicts tests a candidate
 * against and gaps searches around. matches scores open rows by the signals they share with a
 * candidate. brief chains these: it picks the day or week window and filters rows with dayOf. It
 * then feeds busy into conflicts for clashing events and, weekly, into gaps for free slots, and
 * packs everything into a Digest.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/** Calendar checks over planner rows: busy times, clashes, matches, free slots and briefs. */
object Schedule {

    /**
     * Length of the intersection of two half-open intervals, clamped to zero when they are
     * disjoint or only touch; e.g. 0..60 and 30..90 share 30, while 0..60 and 60..90 share 0.
     */
    fun overlap(start: Long, end: Long, otherStart: Long, otherEnd: Long) =
        (minOf(end, otherEnd) - maxOf(start, otherStart)).coerceAtLeast(0)

    /** Occupied intervals of open rows that have a local time interval. */
    fun busy(rows: List<Item>): List<BusyTime> =
        rows.filter { !it.done }.mapNotNull { row -> row.value.localInterval()?.let { interval ->
            BusyTime(interval.first, interval.second, row.value.title, row.id)
        } }

    /**
     * Deadlines, undated candidates and candidates still offering date options never clash;
     * otherwise each busy interval with positive overlap becomes a Clash.
     */
    fun conflicts(c: Candidate, occupied: List<BusyTime>): List<Clash> {
        if (c.kind == "deadline" || c.date == null || c.dateOptions.isNotEmpty()) return emptyList()
        val target = c.localInterval()
        // Epoch millis of the given hour on day d in zone z; hour 24 lands on the next midnight.
        fun at(d: LocalDate, z: ZoneId, hour: Int) = d.atStartOfDay().plusHours(hour.toLong())
            .atZone(z).toInstant().toEpochMilli()
        // Day, zone and period bounds come from the candidate itself.
        val day = runCatching { LocalDate.parse(c.date) }.getOrNull() ?: return emptyList()
        val zone = runCatching { ZoneId.of(c.zoneId) }.getOrNull() ?: return emptyList()
        // Fallback window in whole hours by named day period, used only when the candidate has no
        // local interval; an unknown or absent period covers the whole day, 0 to 24.
        val bounds = when (c.period) { "上午", "早上", "清晨" -> 5 to 12; "中午" -> 11 to 14; "下午", "午后" -> 12 to 18; "傍晚", "晚上", "深夜" -> 17 to 24; else -> 0 to 24 }
        // The start prefers the candidate's own interval, then its begin instant, then the
        // period's opening hour.
        val start = target?.first ?: c.beginMillis() ?: at(day, zone, bounds.first)
        // With no interval, a known start time gives a one-millisecond probe, so only busy
        // intervals covering that instant clash; otherwise the period's closing hour ends the
        // window.
        val end = target?.second ?: if (c.start != null) start + 1 else at(day, zone, bounds.second)
        return occupied.mapNotNull { busy ->
            val shared = overlap(start, end, busy.start, busy.end)
            // Overlap is reported in minutes, e.g. 5,400,000 ms gives 90, but only for a real
            // interval; for a fallback window it is 0 and the third argument records that no
            // interval was known.
            if (shared > 0) Clash(busy.label, if (target == null) 0 else shared / 60_000, target == null, busy.recurring) else null
        }
    }

    /** Open rows sharing the title signal and at least one other signal with [c], most signals first. */
    fun matches(c: Candidate, rows: List<Item>, origin: String? = null): List<RankedLink> = rows
        .filter { !it.done }
        .mapNotNull { row ->
            val signals = buildList {
                // Title signal: trimmed titles are equal, or the row's title of at least two
                // characters appears in the candidate evidence.
                if (c.title.trim() == row.value.title.trim() ||
                    (row.value.title.length >= 2 && c.evidence.contains(row.value.title))) add("标题相符")
                if (!c.location.isNullOrBlank() && c.location == row.value.location) add("地点相符")
                if (row.value.rawTime.isNotBlank() && c.evidence.contains(row.value.rawTime)) add("含原时间表达")
                if (row.value.day() != null && c.day() == row.value.day()) add("日期相符")
                if (row.sourceTag != null && row.sourceTag == NoticeFilter.sourceTag(origin)) add("来源相符")
                // This signal is added only once the threshold below is already met, so it only
                // raises the row's rank.
                if ("标题相符" in this && size >= 2 && row.link != null) add("已有日历关联，保存前复核")
            }
            // Two or more fixed types, including the required title signal, are needed to claim the same thing.
            if ("标题相符" in signals && signals.size >= 2) RankedLink(row, signals) else null
        }
        .sortedByDescending { it.evidence.size }

    /** Free slots of [minutes] between 08:00 and 20:00 on [days] days from [from], starting after [now] and
     * clear of [busy], stepping by half an hour when blocked; at most [max] slots. */
    fun gaps(
        from: LocalDate,
        zone: ZoneId,
        now: Long,
        busy: List<BusyTime>,
        minutes: Long = 30,
        days: Int = 7,
        max: Int = 8,
    ): List<Slot> {
        // Durations outside 1 to 720 minutes or spans outside 1 to 7 days yield no slots.
        if (minutes !in 1..720 || days !in 1..7) return emptyList()
        return buildList {
            for (offset in 0 until days) {
                val day = from.plusDays(offset.toLong())
                val end = day.atTime(20, 0).atZone(zone).toInstant().toEpochMilli()
                var start = day.atTime(8, 0).atZone(zone).toInstant().toEpochMilli()
                // A free slot moves the scan to its end, so slots never overlap, while a past or
                // blocked start moves on 30 minutes; e.g. 60 minutes with busy 09:00–10:00 gives
                // 08:00, skips 09:00 and 09:30, then gives 10:00.
                while (start + minutes * 60_000 <= end && size < max) {
                    val slotEnd = start + minutes * 60_000
                    if (start > now && busy.none { overlap(start, slotEnd, it.start, it.end) > 0 }) {
                        add(Slot(start, slotEnd)); start = slotEnd
                    } else start += 30 * 60_000
                }
            }
        }
    }

    /**
     * ISO day-of-week runs from 1 for Monday to 7 for Sunday, so going back value - 1 days reaches
     * that week's Monday.
     */
    fun monday(d: LocalDate): LocalDate = d.minusDays((d.dayOfWeek.value - 1).toLong())

    /** Day of the candidate: its start instant in [zone] when timed, else its parsed date. */
    fun dayOf(c: Candidate, zone: ZoneId): LocalDate? {
        // Timed candidates take their day from the begin instant in zone; a missing begin instant
        // returns null.
        if (!c.allDay && c.clock() != null) return Instant.ofEpochMilli(c.beginMillis() ?: return null).atZone(zone).toLocalDate()
        // A null or unparsable day throws inside runCatching and becomes null.
        return runCatching { LocalDate.parse(c.day()!!) }.getOrNull()
    }

    /** Open rows of today or this week ordered by time, with near deadlines, rows missing a date or time,
     * clashing rows and, weekly, free slots. */
    fun brief(rows: List<Item>, now: ZonedDateTime, weekly: Boolean): Digest {
        val today = now.toLocalDate()
        val first = if (weekly) monday(today) else today
        val end = if (weekly) first.plusDays(6) else today
        val zone = now.zone
        // Weekly spans Monday to Sunday; daily spans today only.
        val visible = rows.filter { !it.done }
        // All-day items end on their end date; timed items end on the day of their last
        // millisecond, so an event ending at midnight stays on the earlier day.
        fun Candidate.rangeEnd(): LocalDate? = if (allDay) endDate?.let(LocalDate::parse) else endMillis()?.let { Instant.ofEpochMilli(it - 1).atZone(now.zone).toLocalDate() }
        val events = visible
            .filter { row ->
                val day = dayOf(row.value, zone) ?: return@filter false
                val last = row.value.rangeEnd() ?: day
                // Keeps events whose day range touches the window, including ones that began
                // earlier and run into it.
                day <= end && last >= first
            }
            .sortedWith(compareBy({ dayOf(it.value, zone) }, { it.value.beginMillis() }))
        val deadlines = visible.filter {
            val d = dayOf(it.value, zone)
            // Deadlines count from today through week end, or through today plus two days when
            // daily.
            it.value.kind == "deadline" && d != null &&
                d >= today && d <= if (weekly) end else today.plusDays(2)
        }.sortedBy { it.value.beginMillis() ?: Long.MAX_VALUE }
        val missing = visible
            .filter { !it.value.allDay && (it.value.day() == null || it.value.clock() == null) }
        val busy = Schedule.busy(visible)
        val unresolved = events.filter { event ->
            event.value.localInterval() != null &&
                Schedule.conflicts(event.value, busy.filterNot { it.key == event.id }).isNotEmpty()
        }
        // Weekly gaps start at today, not Monday, so earlier days of the week get none.
        val gaps = if (!weekly) emptyList() else (today.toEpochDay()..end.toEpochDay())
            .flatMap { day -> run {
                // Keeps at most one slot per band per day (before 12, 12 to 17, later); Set.add
                // returns false on a repeated band.
                val bands = mutableSetOf<Int>()
                Schedule.gaps(LocalDate.ofEpochDay(day), zone, now.toInstant().toEpochMilli(), busy, 30, 1, 24)
                    .filter { bands.add(when (java.time.Instant.ofEpochMilli(it.start).atZone(now.zone).hour) { in 0..11 -> 1; in 12..17 -> 2; else -> 3 }) }
            } }
        return Digest(events, deadlines, missing, unresolved, gaps)
    }
}
