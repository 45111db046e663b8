/*
 * Sends a selection toggle to the planner as an updated copy of the pick.
 */
package cn.velsanix.planner

internal class ReviewPageSelect(private val vm: Planner, private val pick: Pick) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        vm.change(pick.copy(checked = selected))
    }
}
