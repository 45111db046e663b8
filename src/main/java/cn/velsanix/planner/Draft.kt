/*
 * Holds a piece of draft content together with its owner.
 */
package cn.velsanix.planner

data class Draft(val owner: String, val content: String)
