/*
 * Immutable state of a batch of picks; each instance gets a fresh key() id.
 */
package cn.velsanix.planner

data class Batch(
    val id: String = key(),
    val input: String = "",
    val picks: List<Pick> = emptyList(),
    val message: String = "",
    val caret: Int = 0,
    val newInput: Boolean = false,
)
