/*
 * Inside a row, draws one tap target for each of the candidate's date options.
 */
package cn.velsanix.planner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import cn.velsanix.planner.core.Candidate

internal class ReviewPageChoices(
    private val candidate: Candidate,
    private val vm: Planner,
    private val pick: Pick,
    private val prefs: Prefs
) {
    @Composable operator fun invoke(strip: RowScope) {
        // Each tap resolves its date through the candidate and updates the pick from the result.
        // The calendar is turned on only if that result allows it and the preference is set. An
        // empty option list draws nothing.
        candidate.dateOptions.forEach { date ->
            Tap(date, onClick = {
                val chosen = candidate.chooseDate(date)
                vm.change(pick.change(chosen).copy(calendar = chosen.canCalendar() && prefs.calendar))
            })
        }
    }
}
