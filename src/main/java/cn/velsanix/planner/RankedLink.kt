/*
 * Pairs a matched Item row with the strings that back its ranking.
 */
package cn.velsanix.planner

data class RankedLink(val row: Item, val evidence: List<String>)
