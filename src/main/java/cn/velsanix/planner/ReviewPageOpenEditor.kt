/*
 * Opens the planner's editor for the captured pick, with the same effect as the edit action.
 */
package cn.velsanix.planner

internal class ReviewPageOpenEditor(private val vm: Planner, private val pick: Pick) : () -> Unit {
    override fun invoke() {
        vm.editor(pick)
    }
}
