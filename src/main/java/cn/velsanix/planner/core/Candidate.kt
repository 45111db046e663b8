package cn.velsanix.planner.core

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

data class Candidate(
    val title: String = "",
    val intent: String = "create",
    val kind: String = "todo",
    val date: String? = null,
    val period: String? = null,
    val start: String? = null,
    val endDate: String? = null,
    val end: String? = null,
    val allDay: Boolean = false,
    val dueDate: String? = null,
    val dueTime: String? = null,
    val zoneId: String = ZoneId.systemDefault().id,
    val location: String? = null,
    val notes: String? = null,
    val evidence: String = "",
    val uncertainties: List<String> = emptyList(),
    val requestedReminderMinutes: Int? = null,
    val suggestedReminder: ReminderSuggestion? = null,
    val rawTime: String = "",
    val dateOptions: List<String> = emptyList(),
    val sourceOffset: Int = -1,
) {
    /**
     * Deadlines keep their day and clock in dueDate and dueTime, so display, validation and
     * duplicate checks read the pair through day() and clock().
     */
    fun day(): String? = if (kind == "deadline") dueDate else date
    fun clock(): String? = if (kind == "deadline") dueTime else start
    /**
     * Branch order matters: allDay wins even for a deadline, and a lone start outranks period.
     */
    fun precision(): String = when {
        allDay -> "allDay"
        kind == "deadline" -> "deadline"
        start != null && end != null -> "interval"
        start != null -> "start"
        period != null -> "period"
        date != null -> "date"
        else -> "undetermined"
    }

    fun displayTime(): String {
        // An end date equal to the shown day is dropped, so a same-day range prints only clock
        // times.
        val suffix = endDate?.takeUnless { it == day() }
        val time = when {
            allDay -> buildString { if (suffix != null) append("至 $suffix "); append("全天") }
            clock() == null -> period.orEmpty()
            end != null -> "$start–${suffix?.let { "$it " }.orEmpty()}$end"
            else -> clock().orEmpty()
        }
        // With no day, the placeholder shows whether any time text exists. The zone is appended
        // only when it differs from the system zone and a timed value is shown.
        val parts = listOf(day() ?: if (time.isBlank()) "待补时间" else "日期待定", time,
            if (kind == "deadline") "截止" else "",
            zoneId.takeIf { it != ZoneId.systemDefault().id && !allDay && time.isNotEmpty() }.orEmpty())
        return parts.filter { it.isNotBlank() }.joinToString(" ")
    }

    /**
     * Yields null for a missing part, a parse failure, or a local time in a gap (zero offsets) or
     * overlap (two offsets); only an unambiguous offset is accepted.
     */
    private fun instant(day: String?, time: String?): Long? = runCatching {
        val local = LocalDateTime.of(LocalDate.parse(day ?: return null), LocalTime.parse(time ?: return null))
        val offsets = ZoneId.of(zoneId).rules.getValidOffsets(local)
        if (offsets.size != 1) return null
        local.toInstant(offsets[0]).toEpochMilli()
    }.getOrNull()

    /**
     * With exclusive set, returns midnight of the following day, giving a half-open day range.
     */
    private fun boundary(day: String?, exclusive: Boolean, utc: Boolean): Long? = runCatching {
        val date = LocalDate.parse(day ?: return null).plusDays(if (exclusive) 1 else 0)
        date.atStartOfDay(if (utc) ZoneOffset.UTC else ZoneId.of(zoneId)).toInstant().toEpochMilli()
    }.getOrNull()

    /**
     * All-day bounds use UTC midnights. Deadlines have no end, so endMillis is null for them.
     */
    fun beginMillis(): Long? = if (allDay) boundary(date, false, true) else instant(day(), clock())
    fun endMillis(): Long? = if (allDay) boundary(endDate ?: date, true, true) else instant(endDate ?: date, end)

    /**
     * The limit is 40,320 minutes (28 days). For example, 30 minutes gives beginMillis minus
     * 1,800,000 ms.
     */
    fun reminderAt(minutes: Int): Long? {
        if (minutes !in 0..MAX_REMINDER || allDay || dateOptions.isNotEmpty() || validationError() != null) return null
        return beginMillis()?.minus(minutes.toLong() * 60_000L)
    }

    /**
     * Checks run in a fixed order and only the first failing message is returned; null means the
     * candidate is valid.
     */
    fun validationError(): String? {
        if (title.isBlank()) return "请补充标题"
        if (kind !in setOf("event", "todo", "deadline") || intent !in setOf("create", "cancel", "reschedule", "inform")) return "请核对事项类型"
        if (!validZone(zoneId)) return "请填写有效的时区名称"
        listOfNotNull(date, endDate, dueDate).forEach { if (!validDay(it)) return "日期应为有效的 YYYY-MM-DD" }
        listOfNotNull(start, end, dueTime).forEach { if (!validClock(it)) return "时间应为 24 小时制 HH:mm" }
        if (kind == "deadline") {
            if (date != null || start != null || end != null || endDate != null || allDay) return "截止任务请仅填写截止日期和时刻"
        } else if (dueDate != null || dueTime != null) return "请清除截止字段或改为截止任务"
        if (allDay) {
            if (date == null || start != null || end != null || period != null) return "全天事项请只填写日期"
            // Comparing the strings works as date comparison because validDay has already forced a
            // fixed-width YYYY-MM-DD form.
            if (endDate != null && endDate < date) return "结束日期早于开始日期"
            return null
        }
        if (clock() != null && period != null) return "请选择具体时刻或时段中的一项"
        if (end != null && start == null) return "请先填写开始时刻"
        if (endDate != null && (date == null || end == null)) return "请补齐开始日期和结束时刻"
        // Formats are valid by this point, so a null instant can only come from a zone transition.
        if (day() != null && clock() != null && beginMillis() == null) return "该时刻处于时区切换，请核对"
        if (start != null && end != null) {
            if (date != null && endMillis() == null) return "结束时刻处于时区切换，请核对"
            if (endDate != null && date != null && endDate < date) return "结束应晚于开始，跨夜请填写结束日期"
            // On one day, HH:mm strings compare in time order. For example, 22:00 to 01:00 fails
            // unless endDate names a later day.
            if (!((endDate != null && endDate != date) || end > start)) return "结束应晚于开始，跨夜请填写结束日期"
        }
        return null
    }

    /**
     * Any uncertainty note containing one of these markers keeps the item unselected even when it
     * validates.
     */
    fun defaultSelected(): Boolean = intent == "create" && validationError() == null && dateOptions.isEmpty() && uncertainties.none {
        it.contains("疑似重复") || it.contains("疑似错字") || it.contains("未说明上午或下午") || it.contains("时段待核对") || it.contains("转发时间不明") || it.contains("日期无效") || it.contains("时刻无效") || it.contains("重复规则") || it.contains("结束早于") || it.contains("时区未识别")
    }

    /**
     * Needs a concrete date and either all-day or both clocks, and both instants must resolve.
     */
    fun canCalendar(): Boolean = intent in setOf("create", "reschedule") && kind != "deadline" && dateOptions.isEmpty() && date != null &&
        (allDay || (start != null && end != null)) && validationError() == null && beginMillis() != null && endMillis() != null

    /** Sets the end to the given number of minutes after the start and drops estimate notes. */
    fun acceptDuration(minutes: Int = 30): Candidate {
        // The validationError guard ensures the parses below cannot throw. The range allows 1 to
        // 10,080 minutes, which is one week.
        if (date == null || start == null || end != null || minutes !in 1..10_080 || allDay || kind == "deadline" || validationError() != null) return this
        // Adding minutes can cross midnight. For example, 23:40 plus 30 gives 00:10 with endDate
        // on the next day.
        val accepted = LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(start)).atZone(ZoneId.of(zoneId)).plusMinutes(minutes.toLong())
        return copy(endDate = accepted.toLocalDate().toString(), end = accepted.format(HH_MM),
            uncertainties = uncertainties.filterNot { it.startsWith("预计") })
    }

    fun chooseDate(iso: String): Candidate {
        if (!validDay(iso)) return this
        val cleaned = uncertainties.filterNot {
            it.startsWith("日期与星期") || it.startsWith("日期不一致") || it.contains("日期待定")
        }
        return copy(uncertainties = cleaned, dateOptions = emptyList()).run {
            if (kind == "deadline") copy(dueDate = iso) else {
                // The old day span is kept: a range that ran one day past its start still does so
                // from the chosen day.
                val span = if (date != null && endDate != null && validDay(date) && validDay(endDate)) {
                    LocalDate.parse(endDate).toEpochDay() - LocalDate.parse(date).toEpochDay()
                } else 0L
                // endDate survives only for a timed end or an all-day range; otherwise it is
                // cleared.
                copy(date = iso, endDate = if (end != null || (allDay && endDate != null)) LocalDate.parse(iso).plusDays(span).toString() else null)
            }
        }
    }

    /**
     * Locations are compared only when both sides have one. A match also needs real detail: a day
     * plus a clock, all-day flag, period or location, or identical evidence that is not just the
     * title.
     */
    fun duplicateOf(other: Candidate): Boolean = intent == other.intent &&
        normalized(title) == normalized(other.title) && day() == other.day() && clock() == other.clock() &&
        allDay == other.allDay && period == other.period && zoneId == other.zoneId &&
        (location == null || other.location == null || normalized(location) == normalized(other.location)) &&
        ((day() != null && (clock() != null || allDay || period != null || location != null)) ||
            (evidence.isNotBlank() && evidence == other.evidence && evidence != title))

    /**
     * All-day bounds use midnights in the item's own zone here, unlike beginMillis, so they line
     * up with timed items.
     */
    internal fun localInterval(): Pair<Long, Long>? {
        if (!canCalendar()) return null
        val start = if (allDay) boundary(date, false, false) else beginMillis()
        val end = if (allDay) boundary(endDate ?: date, true, false) else endMillis()
        return if (start != null && end != null) start to end else null
    }

    /** True when both calendar intervals intersect. */
    fun overlaps(other: Candidate): Boolean {
        val a = localInterval() ?: return false
        val b = other.localInterval() ?: return false
        // Intervals are half-open, so an end equal to the other's start does not count as overlap.
        return a.first < b.second && b.first < a.second
    }

    companion object {
        const val MAX_REMINDER = 28 * 24 * 60
        private val ISO_DAY = Regex("""\d{4}-\d{2}-\d{2}""")
        /**
         * Accepts 00:00 through 23:59 only.
         */
        private val ISO_CLOCK = Regex("""(?:[01]\d|2[0-3]):[0-5]\d""")
        private val HH_MM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
        /**
         * "UTC" is added explicitly alongside the platform zone IDs. The set is built once, on
         * first use.
         */
        private val zones by lazy { ZoneId.getAvailableZoneIds() + "UTC" }
        /**
         * runCatching turns impossible dates such as month 13 into false, and the year must fall
         * within 1..9999.
         */
        internal fun validDay(value: String) = ISO_DAY.matches(value) && runCatching { LocalDate.parse(value).year in 1..9999 }.getOrDefault(false)
        internal fun validClock(value: String) = ISO_CLOCK.matches(value)
        internal fun validZone(value: String) = value in zones
        /**
         * Removes all whitespace and lowercases the text, so spacing and case do not block a
         * duplicate match.
         */
        private fun normalized(value: String) = value.filterNot { it.isWhitespace() }.lowercase(Locale.ROOT)
    }
}
