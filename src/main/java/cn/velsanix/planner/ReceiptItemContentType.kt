/*
 * Turns a per-element content type function into an index lookup over items.
 */
package cn.velsanix.planner

class ReceiptItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    public override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
