/*
 * Inverts a shared expanded flag, so successive calls alternate between showing and hiding
 * details.
 */
package cn.velsanix.planner

import androidx.compose.runtime.MutableState

internal class ReviewPageExpandToggle(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
