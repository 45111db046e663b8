/*
 * Schedules an alarm for every local, unfinished item that has minutes set.
 */
package cn.velsanix.planner

class RestoreAlarmsTask(private val items: List<Item>, private val planner: Planner) {
    operator fun invoke() {
        items.filter { it.state == Status.LOCAL && !it.done && it.minutes != null }.forEach { planner.app.alarms.schedule(it) }
    }
}
