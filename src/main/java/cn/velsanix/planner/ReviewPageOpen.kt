/*
 * Handles a tap on a review row, and what the tap does depends on the mode and on the candidate.
 */
package cn.velsanix.planner

import androidx.compose.runtime.MutableState
import cn.velsanix.planner.core.Candidate

internal class ReviewPageOpen(
    private val create: Boolean,
    private val vm: Planner,
    private val pick: Pick,
    private val candidate: Candidate,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // In creation mode the tap always opens the editor. Otherwise, any candidate that is not
        // informational opens the link flow.
        if (create) vm.editor(pick)
        else if (candidate.intent != "inform") vm.link(pick)
        // informational candidates only toggle their details
        else expanded.value = !expanded.value
    }
}
