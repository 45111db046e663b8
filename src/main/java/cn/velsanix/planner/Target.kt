/*
 * A calendar event destination; alerts marks reminder support.
 */
package cn.velsanix.planner

data class Target(val id: Long, val name: String, val alerts: Boolean = true)
