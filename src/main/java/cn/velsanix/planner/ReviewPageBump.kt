/*
 * Flips the pick's calendar flag and raises its version by one, both in a single change.
 */
package cn.velsanix.planner

internal class ReviewPageBump(private val vm: Planner, private val pick: Pick) : () -> Unit {
    override fun invoke() {
        vm.change(pick.copy(calendar = !pick.calendar, version = pick.version + 1))
    }
}
