/*
 * Renders one row of Receipt's list: a full-width clickable column with the title in medium
 * weight, its display time, a state line from stateText and a Retry control, followed by a Line. A
 * click runs vm.detail for the row through a remembered DetailAction.
 */
package cn.velsanix.planner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * vm is passed both to the click handler and to Retry.
 */
@Composable
fun ReceiptRow(vm: Planner, row: Item) {
    val baseModifier: Modifier = Modifier.fillMaxWidth()
    // Click handler is remembered and recreated only when vm or row change. vm.detail clears
    // linkPick first, which makes Detail show its normal edit and done actions
    // instead of the cancellation review.
    val onClick = remember(vm, row) { DetailAction(vm, row) }
    // Padding is applied inside the clickable bounds, so the 12dp vertical space also
    // responds to clicks.
    val rowModifier: Modifier = baseModifier
        .clickable(onClick = onClick)
        .padding(vertical = 12.dp)
    Column(rowModifier, Arrangement.Top, Alignment.Start) {
        // The title is drawn at 17sp with medium weight.
        Text(row.value.title, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        Hint(row.value.displayTime())
        // The second argument is true only when reason has a non-whitespace character; a
        // reason of "  " passes false.
        Hint(stateText(row), !row.reason.isBlank())
        Retry(vm, row)
    }
    // The separator Line is emitted after the column is closed, outside the clickable
    // column.
    Line()
}
