/*
 * Identifies a calendar event tied to an item, with optional alarm.
 */
package cn.velsanix.planner

data class Link(
    val calendar: Target,
    val eventId: Long,
    val digest: String,
    val device: String,
    val alarmId: Long? = null,
    val minutes: Int? = null,
)
