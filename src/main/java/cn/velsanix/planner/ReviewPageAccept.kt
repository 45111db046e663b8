/*
 * Accepts the candidate's duration and stores the resulting pick through the planner.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate

internal class ReviewPageAccept(
    private val candidate: Candidate,
    private val vm: Planner,
    private val pick: Pick,
    private val prefs: Prefs
) : () -> Unit {
    override fun invoke() {
        val accepted = candidate.acceptDuration()
        // The calendar flag is set only if the accepted result supports calendars and the calendar
        // preference is on.
        vm.change(pick.change(accepted).copy(calendar = accepted.canCalendar() && prefs.calendar))
    }
}
