/*
 * One text line located by page and line, optionally flagged as OCR.
 */
package cn.velsanix.planner

data class SourceLine(
    val page: Int,
    val line: Int,
    val text: String,
    val ocr: Boolean = false,
    val area: String? = null
)
