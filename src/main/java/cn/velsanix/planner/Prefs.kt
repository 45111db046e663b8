/*
 * Immutable settings record; every field has a default, and target and reminder may be null.
 */
package cn.velsanix.planner

data class Prefs(
    val calendar: Boolean = true,
    val target: Target? = null,
    val reminder: Int? = null,
    val theme: Int = 0,
    val cloud: Boolean = false,
)
