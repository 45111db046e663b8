/*
 * Saves a toggled item, then cancels its alarm when done or reschedules it when reopened as local.
 */
package cn.velsanix.planner

internal suspend fun doneStore(planner: Planner, row: Item, updated: Item) {
    // A stale copy throws before anything is written.
    check(planner.app.store.get(row.owner, row.id) == row)
    planner.app.store.put(updated)
    if (updated.done) planner.app.alarms.cancel(row.id)
    else if (updated.state == Status.LOCAL) planner.app.alarms.schedule(updated)
}
