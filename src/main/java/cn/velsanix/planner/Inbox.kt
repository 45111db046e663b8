/*
 * Holds pending incoming items and a list of dismissed strings.
 */
package cn.velsanix.planner

data class Inbox(val pending: List<Incoming> = emptyList(), val dismissed: List<String> = emptyList())
