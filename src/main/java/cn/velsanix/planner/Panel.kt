/*
 * The member page's panels, each with the title its header shows.
 */
package cn.velsanix.planner

enum class Panel(val title: String) {
    ACCESS("会员服务"),
    FILES("文件识别"),
    SETTINGS("订阅设置"),
    TODAY("今日简报"),
    WEEK("本周规划"),
}
