/*
 * Retries one row through LedgerRetryTask on the planner's io context, then reloads the planner.
 */
package cn.velsanix.planner

import kotlinx.coroutines.withContext

class RetryTask(private val row: Item, private val planner: Planner) {
    suspend operator fun invoke() {
        // Rows of another owner fail here, before any ledger call.
        require(row.owner == planner.owner)
        withContext(planner.io) { LedgerRetryTask(planner, row)() }
        planner.reload()
    }
}
