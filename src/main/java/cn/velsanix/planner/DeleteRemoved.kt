/*
 * Deletes an item through the ledger and returns whether the ledger reports success.
 */
package cn.velsanix.planner

internal suspend fun deleteRemoved(planner: Planner, prior: Item, external: Boolean): Boolean =
    planner.app.ledger.delete(prior, external)
