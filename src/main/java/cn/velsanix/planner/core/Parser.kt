/*
 * Turns draft text into candidates. parse cuts the draft into clauses at line breaks and sentence
 * ends and reads each one with ChineseTime, handing the day it settled on to the next clause so
 * "周五 9点开会；14点复盘" keeps both on Friday. A clause the engine cannot read still becomes a
 * candidate that keeps the clause as title and evidence, with the reasons as uncertainties.
 * fromModel reads a remote extractor's JSON answer and checks every item locally against the
 * original text; an answer that does not fit the expected shape falls back to parse.
 */
package cn.velsanix.planner.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.ZonedDateTime

object Parser {
    /** A clause runs up to a line break or a sentence end; commas stay inside it. */
    private val clauses = Regex("[^\\n\\r。；;！!？?]+")
    private val edges = "，,、：:（）() \t\u3000"

    fun parse(text: String, now: ZonedDateTime): Extraction {
        val items = mutableListOf<Candidate>()
        var inherited: LocalDate? = null
        var failed = 0
        clauses.findAll(text).forEach { match ->
            val clause = match.value.trim { it in edges }
            if (clause.isEmpty()) return@forEach
            val offset = match.range.first + match.value.indexOf(clause)
            val read = runCatching { ChineseTime.read(clause, ChineseTime.Context(now, null, 1, inherited)) }.getOrNull()
            if (read == null) {
                failed++
                items += unresolved(clause, offset, now, listOf("未能识别时间表达，请对照原文填写"))
                return@forEach
            }
            inherited = read.anchor
            val data = read.data
            val title = read.remaining.trim { it in edges }.ifEmpty { clause }
            // Nothing resolved: no day, clock, period, all-day flag or date choice came out.
            val empty = data.day() == null && data.clock() == null && data.period == null && !data.allDay && data.dateOptions.isEmpty()
            items += if (empty) {
                unresolved(title, offset, now, data.uncertainties, clause).copy(intent = data.intent,
                    requestedReminderMinutes = data.requestedReminderMinutes)
            } else {
                data.copy(title = title, evidence = clause, rawTime = data.title, sourceOffset = offset,
                    uncertainties = data.uncertainties.filter { it.isNotBlank() })
            }
        }
        val warnings = if (failed > 0) listOf("$failed 句未识别出时间，请逐条补充") else emptyList()
        return Extraction(items, warnings)
    }

    /** A clause kept as it is, with the reasons it could not be resolved. */
    private fun unresolved(title: String, offset: Int, now: ZonedDateTime, reasons: List<String>, evidence: String = title) = Candidate(
        title = title.take(80),
        zoneId = now.zone.id,
        evidence = evidence,
        sourceOffset = offset,
        uncertainties = (reasons.filter { it.isNotBlank() } + "缺少具体时间" + "日期待定，请补充日期")
            .distinctBy { if ("日期待定" in it) "日期待定" else it },
    )

    fun fromModel(json: String, raw: String, now: ZonedDateTime): Extraction = runCatching {
        val answer = JsonParser.parseString(json).asJsonObject
        // The same version rule as the other server answers: a number whose text is exactly 1.
        require(answer["version"].asJsonPrimitive.isNumber && answer["version"].asString == "1")
        val items = answer["items"].asJsonArray.map { element -> checked(candidate(element.asJsonObject, now), raw) }
        val warnings = answer["warnings"]?.takeIf { !it.isJsonNull }?.asJsonArray?.map { it.asString }.orEmpty()
        Extraction(items, warnings)
    }.getOrElse {
        val local = parse(raw, now)
        local.copy(warnings = listOf("云端结果无法校验，已改用本机整理") + local.warnings)
    }

    /** Reads one answer item; a field of the wrong JSON type throws and rejects the whole answer. */
    private fun candidate(item: JsonObject, now: ZonedDateTime): Candidate {
        fun value(name: String): JsonElement? = item[name]?.takeIf { !it.isJsonNull }
        fun text(name: String): String? = value(name)?.let { require(it.asJsonPrimitive.isString); it.asString }
        fun texts(name: String): List<String> = value(name)?.asJsonArray?.map { it.asString }.orEmpty()
        val reminder = value("suggestedReminder")?.asJsonObject?.let {
            ReminderSuggestion(it["minutesBefore"].asInt, it["reason"]?.takeIf { r -> !r.isJsonNull }?.asString.orEmpty())
        }
        return Candidate(
            title = text("title").orEmpty().trim(),
            intent = text("intent") ?: "create",
            kind = text("kind") ?: "todo",
            date = text("date"),
            period = text("period"),
            start = text("start"),
            endDate = text("endDate"),
            end = text("end"),
            allDay = value("allDay")?.asBoolean ?: false,
            dueDate = text("dueDate"),
            dueTime = text("dueTime"),
            zoneId = text("zoneId") ?: now.zone.id,
            location = text("location"),
            notes = text("notes"),
            evidence = text("evidence").orEmpty(),
            uncertainties = texts("uncertainties"),
            requestedReminderMinutes = value("requestedReminderMinutes")?.asInt,
            suggestedReminder = reminder,
            rawTime = text("rawTime").orEmpty(),
            dateOptions = texts("dateOptions"),
        )
    }

    /** Local check of a model item: its evidence must stand in the original text, and a value
     *  that fails validation carries the reason as an uncertainty. */
    private fun checked(c: Candidate, raw: String): Candidate {
        val offset = if (c.evidence.isBlank()) -1 else raw.indexOf(c.evidence)
        val notes = listOfNotNull(
            "原文中未找到依据，请核对".takeIf { offset < 0 },
            c.validationError(),
        )
        return c.copy(sourceOffset = offset, uncertainties = (c.uncertainties + notes).distinct())
    }
}
