/*
 * When invoked, opens the planner's editor for the captured pick and does nothing else.
 */
package cn.velsanix.planner

internal class ReviewPageEdit(private val vm: Planner, private val pick: Pick) : () -> Unit {
    override fun invoke() {
        vm.editor(pick)
    }
}
