/*
 * Draws a row of the second Today list by handing the item at the index and the Planner to ListRow
 * with the flag true.
 */
package cn.velsanix.planner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TodayUpcomingItemContent(
    private val items: List<Item>,
    private val vm: Planner,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        ListRow(item, vm, true)
    }
}
