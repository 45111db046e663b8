/*
 * Flips an item's done flag with a bumped revision and fresh key, stores it on the io context,
 * reloads, then offers undo.
 */
package cn.velsanix.planner

import kotlinx.coroutines.withContext

internal suspend fun Planner.doneToggle(row: Item, reversing: Boolean) {
    require(row.owner == owner)
    // Revision 3 becomes 4, so each toggle is a distinct version.
    val updated = row.copy(revision = row.revision + 1, done = !row.done, operation = key())
    withContext(io) { doneStore(planner = this@doneToggle, row = row, updated = updated) }
    reload()
    // An undoing toggle clears undo instead of offering another.
    undo = if (reversing) null else updated
    feedback = if (updated.done) "已完成，日历不变" else "已恢复待办"
}
