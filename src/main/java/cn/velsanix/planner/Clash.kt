/*
 * One busy interval that a candidate runs into: its label, the shared minutes (0 when the
 * candidate had no interval of its own, which noInterval records) and whether it repeats.
 */
package cn.velsanix.planner

data class Clash(val label: String, val minutes: Long, val noInterval: Boolean, val recurring: Boolean)
