/*
 * One offered free slot for an untimed todo: task and slot are the 1-based numbers sent to the
 * remote planner, row is the todo and time the gap it would move into.
 */
package cn.velsanix.planner

data class Option(val task: Int, val slot: Int, val row: Item, val time: Slot)
