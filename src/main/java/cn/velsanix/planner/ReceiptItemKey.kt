/*
 * Turns a per-element key function into an index lookup, key(items[i]).
 */
package cn.velsanix.planner

class ReceiptItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    public override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
