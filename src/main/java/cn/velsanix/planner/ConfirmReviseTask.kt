/*
 * Asks the ledger to confirm a revision using the prior item's owner and batch.
 */
package cn.velsanix.planner

class ConfirmReviseTask(private val planner: Planner, private val prior: Item, private val pick: Pick, private val target: Target?) {
    suspend operator fun invoke(): Item = planner.app.ledger.confirm(prior.owner, prior.batch, pick, target, prior)
}
