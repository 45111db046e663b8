/*
 * Passes the pick it receives as an argument straight to the planner's change method.
 */
package cn.velsanix.planner

internal class ReviewPageChangeRef(private val vm: Planner) : (Pick) -> Unit {
    override fun invoke(pick: Pick) {
        vm.change(pick)
    }
}
