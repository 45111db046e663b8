/*
 * act always throws, so trial access is never granted locally.
 */
package cn.velsanix.planner

object Trial {
    @Suppress("UNUSED_PARAMETER")
    fun act(app: ShishiApp, owner: String, action: String): Access {
        error("仅支持服务器核验")
    }
}
