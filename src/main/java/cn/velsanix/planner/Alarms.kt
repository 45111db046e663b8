/*
 * Contract for scheduling an item's alarm and cancelling one by id.
 */
package cn.velsanix.planner

interface Alarms {
    fun schedule(item: Item): Boolean
    fun cancel(id: String)
}
