/*
 * Adapts a key function that works on picks to lookup by index. An index outside the list throws
 * from the list access.
 */
package cn.velsanix.planner

// Maps a list index to the key of the item at that index.
class ReviewPageItemKey(
    private val key: (Pick) -> Any,
    private val items: List<Pick>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
