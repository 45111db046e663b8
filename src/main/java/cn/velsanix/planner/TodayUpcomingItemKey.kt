/*
 * Maps a lazy-list index to the key of the item at that index, using the supplied key function.
 */
package cn.velsanix.planner

class TodayUpcomingItemKey(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
