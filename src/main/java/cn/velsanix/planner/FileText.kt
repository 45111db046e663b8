/*
 * Turns document text lines into reminder candidates for review. parse skips blank lines and
 * footer or note lines, drops repeated lines, and switches into table mode after a header row.
 * Each remaining line goes to Parser, except unclear lines, which become one flagged candidate.
 * OCR lines have common misreads corrected first, and every result keeps its raw line and its
 * review notes.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate
import cn.velsanix.planner.core.Parser
import java.time.ZonedDateTime

object FileText {
    private val note = Regex(
        "^(?:注[:：]|说明[:：]|备注[:：]|页脚|第\\s*\\d+\\s*页|[—\\-]\\s*\\d+\\s*[—\\-]|.*(?:活动通知|教务通知|教学活动安排)$)",
    )
    // Lines matching this are not parsed; they are only offered for review.
    private val uncertain = Regex("[?？□\uFFFD]|[0-9][OoIl]|[OoIl][0-9]|[:：][oOIl]|[oOIl][:：]")
    /**
     * A table row has a date, a time range and a summary, then a final location column with no
     * spaces.
     */
    private val row = Regex("^(\\d{1,2}月\\d{1,2}[日号])\\s*(\\d{1,2}[:：]\\d{2}\\s*[-至—~到]\\s*\\d{1,2}[:：]\\d{2})\\s*(.{1,80}?)\\s+(\\S{1,56})$")
    /**
     * On OCR lines, turns a misread 下年 before an hour, as in 明天下年3点, into 下午.
     */
    private val timeWord = Regex("(?<=[天下日号])([上下])年(?=[〇零一二三四五六七八九十两\\d]{1,3}[点时:：])")
    private val classroom = Regex("[數数敎]室(?=\\s*\\d{2,4}(?!\\d))")

    fun parse(lines: List<SourceLine>, now: ZonedDateTime): List<DocumentItem> {
        val seen = HashSet<String>()
        val out = mutableListOf<DocumentItem>()
        var course = false
        for (source in lines) {
            val text = source.text.trim()
            if (text.isBlank() || note.containsMatchIn(text)) continue
            if (text.contains("日期") && text.contains("时间") && (text.contains("事项") || text.contains("活动"))) {
                course = true
                continue
            }
            // The dedup key ignores whitespace, so a line repeated with different spacing is taken
            // only once.
            if (!seen.add(text.filterNot(Char::isWhitespace))) continue
            val bad = uncertain.containsMatchIn(text)
            val parts = if (course) row.matchEntire(text)?.groupValues else null
            val safe = if (source.ocr) {
                text.replace(timeWord) { "${it.groupValues[1]}午" }.replace(classroom, "教室")
            } else {
                text
            }
            // Only the date, time and summary go to Parser; the location column is set afterwards.
            val input = if (parts != null) "${parts[1]}${parts[2]}${parts[3]}" else safe
            val parsed = if (bad) {
                listOf(
                    Candidate(
                        text.take(80),
                        zoneId = now.zone.id,
                        uncertainties = listOf("识别不清，日期无效，请校正 0/O、1/7、地点和时间"),
                    ),
                )
            } else {
                Parser.parse(input, now).items
            }
            parsed.forEach { value ->
                val item = if (parts == null) value else value.copy(title = parts[3], location = parts[4])
                out += DocumentItem(
                    source,
                    item.copy(
                        evidence = text,
                        uncertainties = (
                            item.uncertainties + when {
                                // The correction note takes priority over the plain OCR note, and
                                // distinct() drops repeated notes.
                                safe != text -> listOf("疑似错字，已给出校正建议，请对照原文确认")
                                source.ocr -> listOf("图片识别，请核对数字和时间")
                                else -> emptyList()
                            }
                            ).distinct(),
                        sourceOffset = -1,
                    ),
                )
            }
        }
        // The limit is checked only after all lines are parsed, so a file that is too large fails
        // as a whole.
        if (out.size > 200) throw IntakeError("long", "候选超过 200 条，请分成较小的文件")
        return out
    }
}
