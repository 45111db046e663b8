/*
 * Builds a semantics block that gives a candidate row its accessibility description.
 */
package cn.velsanix.planner

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import cn.velsanix.planner.core.Candidate

internal class ReviewPageSemantics(private val candidate: Candidate) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The description is a fixed prefix plus the candidate's title, so each row is announced
        // distinctly.
        semantics.contentDescription = "本次选入，${candidate.title}"
    }
}
