/*
 * One journal entry of a put or remove: the operation key, the row's owner and id, its state name
 * and when it happened.
 */
package cn.velsanix.planner

data class Operation(val id: String, val owner: String, val itemId: String, val state: String, val timestamp: Long)
