/*
 * Lists writable agenda targets, and any failure yields an empty list instead.
 */
package cn.velsanix.planner

class ReadAgendaTask(private val planner: Planner) {
    suspend operator fun invoke(): List<Target> = runCatching { planner.app.agenda.writable() }.getOrElse { emptyList() }
}
