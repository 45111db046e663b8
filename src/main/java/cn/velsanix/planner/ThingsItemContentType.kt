/*
 * Maps a lazy-list index to the content type of the item at that index, using the supplied
 * function.
 */
package cn.velsanix.planner

class ThingsItemContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
