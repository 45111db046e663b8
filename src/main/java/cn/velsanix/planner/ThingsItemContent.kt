/*
 * Draws the Things list row at a lazy-list index by handing that item and the Planner to ListRow
 * with the flag false.
 */
package cn.velsanix.planner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ThingsItemContent(
    private val items: List<Item>,
    private val vm: Planner,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        ListRow(item, vm, false)
    }
}
