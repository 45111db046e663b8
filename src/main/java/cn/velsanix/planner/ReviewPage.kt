/*
 * The review page: the batch's picks as a lazy list of ReviewPageItem rows under a header with the
 * count, the Review summary and the batch message, and a confirm button pinned below. The batch
 * and prefs read here are the ones handed to planner.confirm, so a preview that changed since it
 * was shown is refused there rather than saved.
 */
package cn.velsanix.planner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.velsanix.planner.core.Candidate

@Composable
fun ReviewPage(planner: Planner) {
    val batch = planner.batch
    val prefs = planner.prefs
    val picks = batch.picks
    val review = Review(picks)
    // One instance draws every row by index; the picks are also the rows' merge order.
    val row = ReviewPageItem(picks, planner, prefs, picks)
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list the remaining height, so the confirm button stays pinned at the
        // bottom.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            item {
                Column(gutter) {
                    Head("整理出 ${picks.size} 件事")
                    Hint(review.summary)
                    Hint(batch.message)
                    Spacer(Modifier.height(8.dp))
                }
            }
            // Keying by pick id keeps each row's expanded flag with its pick when picks are split,
            // merged or removed.
            items(
                picks.size,
                ReviewPageItemKey({ it.id }, picks),
                ReviewItemContentType(ReviewPageContentType, picks),
            ) { index -> row(this, index) }
        }
        // Review.error in planner.confirm names what still blocks saving, so the button stays
        // enabled.
        Column(gutter.padding(vertical = 12.dp)) {
            Primary("确认保存 ${review.selected.size} 条") { planner.confirm(batch, prefs) }
        }
    }
}

/**
 * The time line of a review row: the display time, followed by the estimate note ("预计 …") the
 * row's hint leaves out, which acceptDuration drops once the end is filled.
 */
internal fun reviewTime(candidate: Candidate) =
    listOfNotNull(candidate.displayTime(), candidate.uncertainties.firstOrNull { it.startsWith("预计") })
        .joinToString(" · ")
