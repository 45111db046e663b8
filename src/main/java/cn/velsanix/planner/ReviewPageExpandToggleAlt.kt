/*
 * Inverts the shared expanded flag and behaves exactly like the other expand toggle.
 */
package cn.velsanix.planner

import androidx.compose.runtime.MutableState

internal class ReviewPageExpandToggleAlt(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
