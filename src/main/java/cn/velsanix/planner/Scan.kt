package cn.velsanix.planner

/** Text read from a scanned file: its name, page count, source lines and number of blank lines. */
data class Scan(val name: String, val pages: Int, val lines: List<SourceLine>, val blank: Int)
