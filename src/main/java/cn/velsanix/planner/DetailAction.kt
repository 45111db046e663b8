/*
 * Click handler that calls vm.detail with the row it holds.
 */
package cn.velsanix.planner

internal class DetailAction(
    private val vm: Planner,
    private val row: Item,
) : () -> Unit {
    public override fun invoke() {
        vm.detail(row)
    }
}
