/*
 * One candidate of a batch as the review shows it: whether it is selected, whether it goes to the
 * system calendar, its reminder minutes and a version that rises with each change. origin names
 * where it came from (a notice or a file) and warning holds the duplicate or overlap note.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate

data class Pick(
    val value: Candidate,
    val id: String = key(),
    val checked: Boolean = true,
    val calendar: Boolean = false,
    val minutes: Int? = null,
    val version: Int = 0,
    val origin: String? = null,
    val warning: String = "",
) {
    fun change(next: Candidate) = copy(value = next, version = version + 1)
}
