/*
 * Draws a Today list row at a lazy-list index, passing ListRow a status label worked out from the
 * shown day, the current time and the upcoming item.
 */
package cn.velsanix.planner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

class TodayItemContent(
    private val items: List<Item>,
    private val day: LocalDate,
    private val vm: Planner,
    private val now: Long,
    private val upcoming: Item?,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // A timed item running right now today is marked as ongoing; otherwise the upcoming one is marked as next.
        val next = if (item.id == upcoming?.id) "下一件" else ""
        val s = when {
            // The time check runs only for items that are not all-day, and only when the shown day
            // equals vm.today.
            day == vm.today && !item.value.allDay -> {
                // A missing begin becomes Long.MAX_VALUE, so an item with no start never counts as
                // started.
                val b = item.value.beginMillis() ?: Long.MAX_VALUE
                if (b < now) {
                    // A missing end becomes 0, so a started item with no end gets the next label
                    // instead of ongoing. For example, begin 9:00, end 10:00 and now 9:30 give the
                    // ongoing label.
                    val e = item.value.endMillis() ?: 0L
                    if (e > now) "进行中" else next
                } else next
            }
            else -> next
        }
        ListRow(item, vm, true, s)
    }
}
