/*
 * Invoking it suspends and returns whatever the app vault read yields.
 */
package cn.velsanix.planner

internal class PlannerRestoreSaved(private val planner: Planner) {
    suspend operator fun invoke() = planner.app.vault.read()
}
