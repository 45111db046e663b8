/*
 * Turns Chinese free text about an event into a Candidate: it resolves a time zone, an optional
 * source-date anchor, day tokens, clock times, periods of the day, a reminder offset and an
 * intent. Every doubt is collected as a user-facing issue string. read drives the whole path: it
 * strips zone, source-tag and uncertain-slot text, limits parsing to the text after any reschedule
 * verb, and resolves days through date and times through clock and period. It then builds the
 * Candidate, its title preview and the leftover text from removeTime. The resolved first day comes
 * back as an anchor that a caller can pass in later as Context.inherited. Only immutable regexes
 * and a zone map are held, so calls share no mutable state.
 */
package cn.velsanix.planner.core

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.text.MatchResult
import kotlin.text.Regex

internal object ChineseTime {
    /**
     * Accepts up to four ASCII digits or up to four Chinese numeral characters; number() converts
     * either form, returning -1 when it cannot.
     */
    private const val NUMBER = "(?:\\d{1,4}|[零〇一二两三四五六七八九十]{1,4})"
    /**
     * A whole-token match against this list marks a day as relative, which triggers the
     * source-date note and the forwarded-message check in read.
     */
    private const val RELATIVE = "大后天|后天|明天|明日|明早|明晚|今天|今日|今早|今晚|昨天|昨日|昨晚|下个月底|下月底|本月底|月底"
    /**
     * Two-character prefixes come before one-character ones so that 上上 and 下下 are not cut short to
     * 上 or 下; date() turns the prefix into a week offset.
     */
    private const val WEEK = "(?:上上|下下|本|这|上|下)?(?:周|星期|礼拜)[一二三四五六日天1-7]"
    private const val DAY = ""
    private const val SLASH_DAY = ""
    private val days = Regex("")
    private val week = Regex(WEEK)
    /**
     * Includes day-plus-period words such as 今晚; period() maps them before clock uses them.
     */
    private val periods = Regex("凌晨|清晨|早晨|早上|上午|中午|午后|下午|傍晚|晚上|夜间|深夜|夜里|今晚|明晚|昨晚|今早|明早")
    /**
     * Matches phrases saying that one period or another is still undecided. read flags the phrase
     * and removes it before parsing, so its period words never reach clock.
     */
    internal val uncertainSlot = Regex("(?:具体(?:时间)?是?|时间是?)?(?:早上|上午|中午|下午|晚上)(?:还是|或(?:者)?)(?:早上|上午|中午|下午|晚上)(?:还|暂时)?(?:没(?:有)?|未|不)(?:确)?定")
    private val nextDay = Regex("次日|翌日|隔天|第二天")
    private val clocks = Regex("")
    /**
     * Group 1 is the amount (半 or NUMBER) and group 2 is the unit; reminder() reads both.
     */
    private val reminders = Regex("提前(半|$NUMBER)(分钟?|小时|天|日|周)(?:提醒(?:我)?|通知(?:我)?)?|到点提醒|准时提醒")
    private val sourceTag = Regex("")
    /**
     * read looks up matched zone text here and otherwise uses the matched text itself as the zone
     * id.
     */
    private val zones = mapOf(
        "" to "Asia/Shanghai", "中国标准时间" to "Asia/Shanghai",
        "" to "Asia/Tokyo", "" to "America/New_York",
        "" to "Europe/London", "" to "Europe/Paris",
        "" to "America/Los_Angeles", "" to "Asia/Hong_Kong",
        "" to "Asia/Seoul", "" to "Asia/Singapore",
        "UTC" to "UTC", "GMT" to "GMT"
    )
    /**
     * Accepts UTC/GMT offsets, every key of zones, or Region/City ids with an optional third
     * segment.
     */
    private val explicitZone = Regex(
        "(?:(?:UTC|GMT)[+-]\\d{1,2}(?::\\d{2})?|${zones.keys.joinToString("|")}|" +
            "(?:Asia|Africa|Europe|America|Australia|Pacific|Indian|Atlantic|Antarctica)/" +
            "[A-Za-z_]+(?:/[A-Za-z_]+)?)"
    )
    private val repeating = Regex("每[周天月年日]|每个?星期|隔周|每隔|工作日|双周|单周")
    private val shift = Regex("改到|改为|改至|改成|调整到|调整至|调整为|推迟到|推迟至|延期至|提前至|提前到|挪到|改回|改期|变更为")
    private val negative = Regex("取消|不用|无需|不再|作废|暂停|不必|停止")
    /**
     * The lookbehind keeps 提前, 目前 and 之前 from counting as a deadline 前. A bare 前 counts only
     * before a listed verb character or at the end, or right after a date or time character. Any
     * match makes the Candidate a deadline.
     */
    private val due = Regex("截止|截至|最迟|最后期限|限期|(?<![提目之])前(?:交|提|发|报|完成|回|到|填|上|准|签|送|$)|(?:[日号点时分半午早晚天底\\d一二三四五六日])之?前")
    private val separators = Regex("")
    private val white = Regex("")
    private val isoSeparator = Regex("")
    private val joiners = Regex("")

    /**
     * weekStart is the ISO weekday number (1 = Monday) that begins a week for week-token
     * arithmetic. inherited is used only when the text has no day token. forwarded marks text
     * whose relative days need a known source date.
     */
    data class Context(val now: ZonedDateTime, val source: ZonedDateTime?, val weekStart: Int, val inherited: LocalDate? = null, val forwarded: Boolean = false)
    /**
     * anchor is the resolved first day, or null when it was cleared by an issue.
     */
    data class Result(val data: Candidate, val remaining: String, val anchor: LocalDate?)

    fun read(original: String, context: Context): Result {
        val issues = mutableListOf<String>()
        val raw = white.replace(isoSeparator.replace(original, ""), "")
        // let also runs on a null find result; zones[null] and the null value then fall through to
        // the context zone id.
        val zoneId = explicitZone.find(raw)?.value.let { zones[it] ?: it ?: context.now.zone.id }
        val zone = if (Candidate.validZone(zoneId)) ZoneId.of(zoneId) else context.now.zone.also { issues += "时区未识别，请核对" }
        val now = context.now.withZoneSameInstant(zone)
        // A source tag in the text takes priority over Context.source.
        val source = sourceOf(raw, now) ?: context.source?.withZoneSameInstant(zone)
        // Relative words are counted from the source date when there is one, otherwise from today
        // in the resolved zone.
        val anchorBase = (source ?: now).toLocalDate()
        val uncertainTime = uncertainSlot.containsMatchIn(raw)
        if (uncertainTime) issues += "时段待核对，请确认上午或下午"
        // Source tag, zone and uncertain-slot text are removed first so that their digits and
        // period words are not read again as days or times.
        val temporal = uncertainSlot.replace(explicitZone.replace(sourceTag.replace(raw, ""), ""), "")
        val action = intent(temporal)
        val shiftMatch = shift.find(temporal)
        // After a shift verb only the new time is parsed; in "周三改到周五下午3点" just "周五下午3点" is read.
        val scope = shiftMatch?.let { temporal.substring(it.range.last + 1) } ?: temporal
        // Reminder phrases are removed so that amounts such as "提前1天" are not taken as days or
        // clocks.
        val promptParts = reminders.replace(scope, "")
        val dayMatches = days.findAll(promptParts).take(3).toList()
        val dayValues = dayMatches.map { date(it.value, anchorBase, context.weekStart) }
        var firstDay = if (dayMatches.isEmpty()) context.inherited else dayValues.first()
        var explicitDates = emptyList<String>()
        val relative = dayMatches.any { week.matches(it.value) || Regex(RELATIVE).matches(it.value) }
        if (relative && source != null) {
            issues += "依据原通知日期 $anchorBase"
        }
        var lastDay: LocalDate? = null
        if (dayMatches.isNotEmpty()) {
            if (dayValues.any { it == null }) {
                issues += "日期无效，请核对原文"
                firstDay = null
            } else if (dayMatches.size >= 2) {
                // The text between the first two day tokens decides whether they form a range.
                val connector = between(promptParts, dayMatches[0], dayMatches[1])
                val weekly = dayMatches.any { week.matches(it.value) }
                if (dayMatches.size == 2 && separators.containsMatchIn(connector)) {
                    lastDay = dayValues[1]
                } else if (dayMatches.size == 2 && weekly && dayMatches.count { week.matches(it.value) } == 1 && dayValues[0]?.dayOfWeek == dayValues[1]?.dayOfWeek && !"".contains(dayMatches.first { week.matches(it.value) }.value.first())) {
                    // 星期与明确日期指向同一天时，以明确日期为准
                    val explicit = dayMatches.indexOfFirst { !week.matches(it.value) }
                    firstDay = dayValues[explicit]
                } else if (dayValues.distinct().size > 1) {
                    // Conflicting days are offered as choices and the day is left open; an example
                    // is a week token and a numeric date that resolve to different dates.
                    explicitDates = dayValues.filterNotNull().distinct().map(LocalDate::toString)
                    issues += if (weekly) "日期与星期不符，请选择日期" else "日期不一致，请选择日期"
                    firstDay = null
                }
            }
        }
        // A relative day in forwarded text without a source date cannot be placed, so it is
        // dropped.
        if (relative && context.forwarded && source == null) {
            issues += "转发时间不明，请确认原通知日期"
            firstDay = null
        }
        // 日期替换为等长空格，时刻匹配的下标仍与 promptParts 对齐
        val withoutDays = days.replace(promptParts) { " ".repeat(it.value.length) }
        // Clocks are searched in withoutDays so that numbers inside dates are not read as times,
        // while ranges still line up with periodMatches.
        val times = clocks.findAll(withoutDays).take(3).toList()
        val periodMatches = periods.findAll(promptParts).toList()
        // first is the period before the first clock and second is the period after it. With no
        // clock, first is the earliest period and second is null.
        val first = periodMatches.firstOrNull { it.range.first < (times.firstOrNull()?.range?.first ?: Int.MAX_VALUE) }?.value.let(::period)
        val second = periodMatches.firstOrNull { it.range.first > (times.firstOrNull()?.range?.last ?: Int.MAX_VALUE) }?.value.let(::period)
        // final = false, so an hour of 24 is rejected as a start time.
        var firstTime = times.firstOrNull()?.let { clock(it, first, issues, false) }
        var lastTime: String? = null
        if (times.size == 2 && separators.containsMatchIn(between(withoutDays, times[0], times[1])) && firstTime != null) {
            // With a next-day word and no period of its own, the end does not inherit the start's
            // period.
            val startPeriod = if (second == null && nextDay.containsMatchIn(withoutDays)) null else first
            lastTime = clock(times[1], second ?: startPeriod, issues, true)
            val overnightEnd = lastTime == "24:00"
            // A 24:00 end is stored as 00:00, and overnightEnd moves it to the next day below.
            if (overnightEnd) lastTime = "00:00"
            if (lastDay == null && (nextDay.containsMatchIn(withoutDays) || overnightEnd || second=="" && lastTime != null && lastTime <= firstTime)) lastDay = firstDay?.plusDays(1)
            // Ends are compared with starts as strings. An end that is before the start, or not
            // after it on the same day, is dropped with an issue.
            if (lastTime != null && ((lastDay != null && firstDay != null && lastDay < firstDay) || (lastDay == null || lastDay == firstDay) && lastTime <= firstTime)) {
                issues += "结束早于或等于开始，跨夜请补充结束日期"
                lastTime = null
            }
        } else if (times.size > 1) issues += "含多个时刻，请拆开或补充起止区间"
        val allDay = promptParts.contains("") || promptParts.contains("")
        // Any deadline word makes the whole candidate a deadline, so date, start and end stay null
        // and dueDate and dueTime are filled instead.
        val dueOnly = due.containsMatchIn(promptParts)
        if (allDay && (times.isNotEmpty() || dueOnly || firstDay == null)) issues += "请核对全天日期与时刻"
        val endOnly = allDay && times.isEmpty() && !dueOnly && firstDay != null
        // Recurrence is not modelled, so a repeating rule leaves the day open.
        if (repeating.containsMatchIn(temporal)) {
            issues += "重复规则待核对，仅保存单次事项"
            firstDay = null
        }
        if (issues.any { it.startsWith("") }) firstDay = null
        // For an all-day item the whole range is dropped; otherwise only the end is dropped.
        if (firstDay != null && lastDay != null && lastDay < firstDay) {
            issues += "结束日期早于开始，请检查年份"
            if (endOnly) {
                lastDay = null
                firstDay = null
                lastTime = null
            } else {
                lastDay = null
                lastTime = null
            }
        }
        // Keeps the period word when no clock was found, so that the candidate can show it while
        // the time is still missing.
        val pendingPeriod = if (firstTime == null && !endOnly) first else null
        if (firstTime == null && !endOnly) issues += "缺少具体时间"
        if (firstDay == null && explicitDates.isEmpty() && issues.none { it.startsWith("") }) issues += ""
        // Compares the date with today, and on today compares the start with the current HH:mm as
        // strings.
        if (firstDay != null && firstDay < now.toLocalDate()) issues += "时间已过，请核对"
        else if (firstDay == now.toLocalDate() && firstTime != null && firstTime < now.toLocalTime().toString().take(5)) issues += "时间已过，请核对"
        // Read from temporal rather than scope, so a reminder written before a shift verb still
        // counts.
        val remindMinutes = reminder(temporal)
        if (reminders.containsMatchIn(temporal) && remindMinutes == null) issues += ""
        if (action == "cancel" || action == "reschedule") issues += "请手动关联已有事项"
        if (action == "inform") issues += "仅告知，无需新增"
        // All temporal matches, sorted by start. Clock ranges from withoutDays stay aligned
        // because days were replaced with spaces of equal length.
        val anchored = buildList {
            days.findAll(promptParts).forEach { add(it) }
            periods.findAll(promptParts).forEach { add(it) }
            clocks.findAll(withoutDays).forEach { add(it) }
            nextDay.findAll(promptParts).forEach { add(it) }
            Regex("").findAll(promptParts).forEach { add(it) }
        }.sortedBy { it.range.first }
        // Joins the matches in order and skips any that overlap the previous one. Each gap is kept
        // if joiners accepts it and is otherwise collapsed to one space.
        val preview = buildString {
            var end = -1
            anchored.forEach { match ->
                if (match.range.first < end) return@forEach
                if (end >= 0) append(promptParts.substring(end, match.range.first).let { if (joiners.matches(it)) it else " " })
                append(match.value)
                end = match.range.last + 1
            }
        }
        val result = Candidate(
            intent = action,
            kind = if (dueOnly) "deadline" else "todo",
            date = if (!dueOnly && firstDay != null) firstDay.toString() else null,
            period = pendingPeriod,
            start = if (dueOnly) null else firstTime,
            endDate = if (!dueOnly && firstDay != null && (lastTime != null || (endOnly && lastDay != null))) (lastDay ?: firstDay).toString() else null,
            end = if (dueOnly) null else lastTime,
            allDay = endOnly && firstDay != null,
            dueDate = if (dueOnly && firstDay != null) firstDay.toString() else null,
            dueTime = if (dueOnly) firstTime else null,
            zoneId = zone.id,
            requestedReminderMinutes = remindMinutes,
            title = preview.trim(),
            dateOptions = explicitDates
        )
        if (remindMinutes != null) {
            val reminderFrom = result.reminderAt(remindMinutes)
            // A null reminderAt counts as never past.
            if ((reminderFrom ?: Long.MAX_VALUE) <= now.toInstant().toEpochMilli()) issues += "原文提醒时间已过，不会补发"
        }
        // Issues are deduplicated. remaining is built from temporal, so text before a shift verb
        // is stripped as well.
        return Result(result.copy(uncertainties = issues.distinct()), removeTime(temporal), firstDay)
    }

    /**
     * Shift verbs are checked first, so "改到" wins over cancel words. Negated cancels such as "不取消"
     * are checked before negative, which would otherwise match their 取消.
     */
    fun intent(text: String) = when {
        shift.containsMatchIn(text) -> "reschedule"
        Regex("(?:不|没有|并未|不用|无需|不再)取消").containsMatchIn(text) -> "inform"
        negative.containsMatchIn(text) -> "cancel"
        text.contains("") || text.contains("") || text.contains("") -> "inform"
        else -> "create"
    }

    fun reminder(text: String): Int? {
        val match = reminders.find(white.replace(text, "")) ?: return null
        if (!match.value.startsWith("")) return 0
        val unit = match.groupValues[2]
        val base = when(unit){"",""->1440;""->10080;""->60;else->1}
        // An amount of 半 halves the unit. An unreadable amount makes number() return -1, so the
        // minutes go negative.
        val minutes = match.groupValues[1].let { if (it == "") base / 2 else base * number(it) }
        // Values outside 0..MAX_REMINDER give null, which read reports as an issue.
        return minutes.takeIf { it in 0..Candidate.MAX_REMINDER }
    }

    fun sourceOf(text: String, base: ZonedDateTime): ZonedDateTime? {
        // Only the first 48 characters after leading whitespace are searched, so a tag later in
        // the text is ignored.
        val raw = sourceTag.find(white.replace(text.trimStart().take(48), ""))?.groupValues?.get(1) ?: return null
        // Weeks start on Monday here regardless of Context; an invalid date gives null.
        val date = date(raw, base.toLocalDate(), 1) ?: return null
        return date.atStartOfDay(base.zone)
    }

    fun isTemporal(text: String) = days.containsMatchIn(text) || clocks.containsMatchIn(text) || periods.containsMatchIn(text) || text.contains("")

    /**
     * Source tag and reminder phrases go first, then zone text. Day, next-day, period and clock
     * matches become spaces so the surrounding words do not merge.
     */
    fun removeTime(text: String): String =
        reminders.replace(sourceTag.replace(text, ""), "").let { stripped ->
            explicitZone.replace(stripped,"").let { base ->
                listOf(days, nextDay, periods, clocks).fold(base) { value, regex -> regex.replace(value, " ") }
            }.let {
                it.replace(Regex(""), " ").replace(Regex(""), " ").replace(Regex(""),"")
            }.trim()
        }

    private fun period(value:String?)=when(value){"今早"->"";"今晚"->"";"明早"->"";"明晚"->"";"昨晚"->"";else->value}
    /**
     * Returns the time text, or null after adding an issue. final allows 24:00 only for the end of
     * a range.
     */
    private fun clock(
        match: MatchResult,
        part: String?,
        issues: MutableList<String>,
        final: Boolean
    ): String? {
        var hour=number(match.groupValues[1])
        // Minutes come from group 2, or from group 3 when group 2 is empty.
        val minute=match.groupValues[2].ifEmpty{match.groupValues[3]}.let{when(it){""->0;""->30;""->0;""->15;""->45;else->number(it.removeSuffix(""))}}
        if(final&&hour==24&&minute==0)return "24:00"
        // Validated before the period shift, so 25 点 is rejected whatever the period.
        if(hour !in 0..23||minute !in 0..59){
            issues += "时刻无效，请核对原文"
            return null
        }
        when(part){"",""->if(hour in 1..11)hour+=12;""->if(hour in 1..3)hour+=12
                   "","","","",""->if(hour in 1..11)hour+=12;""->if(hour==12)hour=0}
        // A bare hour from 1 to 5 with no period and no minutes is ambiguous and is refused; a
        // leading zero such as "03" is accepted as written.
        if(part==null&&hour in 1..5&&match.groupValues[2].isBlank()&&!match.groupValues[1].startsWith("0")){
            issues += "" + match.value + "”未说明上午或下午，请补充时段"
            return null
        }
        // Checked after the shift, so a period that cannot hold the written hour is reported
        // instead of guessed.
        if((part in listOf("","","","","")&&hour>12)||part==""&&hour==0){
            issues += "时段和时刻不一致，请核对"
            return null
        }
        // Locale.ROOT keeps the digits ASCII whatever the default locale.
        return String.format(Locale.ROOT, "", hour, minute)
    }

    /**
     * Requires first to end before second starts; otherwise substring throws.
     */
    private fun between(value: String, first: MatchResult, second: MatchResult) = value.substring(first.range.last + 1, second.range.first)

    /**
     * runCatching turns impossible dates such as 2月30日 (LocalDate.of throws) into null, which read
     * reports as an invalid date.
     */
    private fun date(token: String, base: LocalDate, weekStart: Int): LocalDate? = runCatching {
        when {
            week.matches(token) -> {
                val offset = when {
                    token.startsWith("下下") -> 2
                    token.startsWith("上上") -> -2
                    token.startsWith("") -> 1
                    token.startsWith("") -> -1
                    else -> 0
                }
                val last = token.last()
                // 天 and 日 mean Sunday, ISO 7.
                val day = if (last == '天' || last == '日') 7 else number(last.toString())
                // Steps back to the start of base's week, then adds the offset weeks and the day's
                // distance from weekStart. With weekStart 1 and base on a Wednesday, it steps back
                // 2 days to Monday; 下周五 adds 7 + 4 days to reach next week's Friday.
                base.minusDays(((base.dayOfWeek.value - weekStart + 7) % 7).toLong()).plusDays((offset * 7 + (day - weekStart + 7) % 7).toLong())
            }
            token.endsWith("") -> YearMonth.from(base).plusMonths(if (token.startsWith("下")) 1L else 0L).atEndOfMonth()
            token.startsWith("") -> base.plusDays(3)
            token.startsWith("") -> base.plusDays(2)
            token.startsWith("") -> base.plusDays(1)
            token.startsWith("") -> base.minusDays(1)
            token.startsWith("") -> base
            else -> {
                val parts = token.trimEnd(*charArrayOf()).split(*charArrayOf())
                    .map(::number)
                // Three parts mean year, month and day; otherwise base's year is used. Too few
                // parts or a -1 from number throws, and the throw becomes null.
                LocalDate.of(if (parts.size == 3) parts[0] else base.year, parts[parts.size - 2], parts.last())
            }
        }
    }.getOrNull()

    /**
     * Returns -1 for anything it cannot read. Without 十, each character maps to its digit, so
     * "二〇二四" becomes "2024".
     */
    private fun number(value: String): Int =
        value.toIntOrNull() ?: (
            value.replace('两','二').replace('〇','零').let { text ->
                if ('十' in text) text.split(*charArrayOf(), limit = 2).let { (left, right) ->
                    if (left.length <= 1 && right.length <= 1 && '十' !in right)
                        (if (left.isBlank()) 1 else number(left)) * 10 + (if (right.isBlank()) 0 else number(right)) else -1
                } else text.map { "零一二三四五六七八九".indexOf(it) }
                    .joinToString("").toIntOrNull() ?: -1
            })
}
