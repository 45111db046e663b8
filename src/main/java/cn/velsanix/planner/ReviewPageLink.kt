/*
 * When invoked, starts the planner's link flow for the captured pick and does nothing else.
 */
package cn.velsanix.planner

internal class ReviewPageLink(private val vm: Planner, private val pick: Pick) : () -> Unit {
    override fun invoke() {
        vm.link(pick)
    }
}
