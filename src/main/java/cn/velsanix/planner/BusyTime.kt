/*
 * One occupied interval in epoch milliseconds, half-open like every interval Schedule compares.
 * label names what occupies it, key is the planner row id or "ext:" plus a calendar event id, and
 * recurring marks an instance of a repeating calendar event.
 */
package cn.velsanix.planner

data class BusyTime(val start: Long, val end: Long, val label: String, val key: String, val recurring: Boolean = false)
