/*
 * Click handler that calls vm.bind with the row it holds.
 */
package cn.velsanix.planner

internal class BindAction(
    private val vm: Planner,
    private val row: Item,
) : () -> Unit {
    public override fun invoke() {
        vm.bind(row)
    }
}
