/*
 * Pairs a parsed candidate with the source line it came from.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate

data class DocumentItem(val ref: SourceLine, val value: Candidate)
