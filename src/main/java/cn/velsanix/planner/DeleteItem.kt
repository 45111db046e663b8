/*
 * Deletes an item on the io context, reloads, then either sets an error or leaves the linked view
 * and reports what was removed.
 */
package cn.velsanix.planner

import kotlinx.coroutines.withContext

internal suspend fun Planner.deleteItem(prior: Item, external: Boolean) {
    // Items of another owner throw IllegalArgumentException before anything is deleted.
    require(prior.owner == owner)
    val removed = withContext(io) { deleteRemoved(planner = this@deleteItem, prior = prior, external = external) }
    // Reload happens whether or not removal was confirmed.
    reload()
    if (!removed) error = "未能确认删除，请先核对日历" else {
        // Checks linkPick before unlink runs, going to review if set, else home.
        page = if (linkPick != null) Page.REVIEW else home
        unlink()
        feedback = if (external) "已移除事项和关联日历事件" else "仅从本应用移除"
    }
}
