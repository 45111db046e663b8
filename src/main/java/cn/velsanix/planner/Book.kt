/*
 * Per-owner item storage: look up by id, put, and remove.
 */
package cn.velsanix.planner

interface Book {
    fun get(owner: String, id: String): Item?
    fun put(item: Item)
    fun remove(item: Item)
}
