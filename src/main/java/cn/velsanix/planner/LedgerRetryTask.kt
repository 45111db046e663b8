/*
 * Returns the item the app ledger produces when retrying the row.
 */
package cn.velsanix.planner

class LedgerRetryTask(private val planner: Planner, private val row: Item) {
    suspend operator fun invoke(): Item = planner.app.ledger.retry(row)
}
