/*
 * Returns null for every item, so every item shares a single content type.
 */
package cn.velsanix.planner

object ReviewPageContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
