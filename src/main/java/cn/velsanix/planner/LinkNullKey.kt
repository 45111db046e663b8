/*
 * Key function that ignores its argument and always returns null.
 */
package cn.velsanix.planner

object LinkNullKey : (Any?) -> Nothing? {
    public override fun invoke(it: Any?): Nothing? {
        return null
    }
}
