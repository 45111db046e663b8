/*
 * Maps a lazy-list index to its item's content type via the supplied function.
 */
package cn.velsanix.planner

/** Content type of the review item at a lazy-list index. */
class ReviewItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
