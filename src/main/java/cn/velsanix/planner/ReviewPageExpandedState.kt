/*
 * Creates a new expanded flag for each row that needs one, and the flag starts collapsed as false.
 */
package cn.velsanix.planner

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ReviewPageExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
