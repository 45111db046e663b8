/*
 * Enumerates states, each carrying a fixed Chinese text label.
 */
package cn.velsanix.planner

enum class Status(val text: String) {
    LOCAL("仅存应用"),
    LINKED("已写入日历"),
    FAILED("未写入"),
    CHECK("待核对"),
    ALARM("已写日历，提醒未成功"),
    LOCAL_ALARM("本机提醒未成功"),
    DELETING("删除待核对")
}
