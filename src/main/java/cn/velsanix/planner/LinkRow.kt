/*
 * Renders one row of LinkPage's list: a full-width clickable column with the item's title, its
 * time and location, and, when matches holds a RankedLink for that row, a hint listing its
 * evidence, followed by a Line. A click calls vm.bind with the row through a remembered
 * BindAction.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * matches is searched again each time the row composes.
 */
@Composable
fun LinkRow(vm: Planner, row: Item, matches: List<RankedLink>) {
    val baseModifier: Modifier = Modifier.fillMaxWidth()
    // Click handler is remembered and recreated only when vm or row change
    val onClick = remember(vm, row) { BindAction(vm, row) }
    // clickable comes before padding, so the 16dp vertical padding lies inside the click
    // area.
    val rowModifier: Modifier = baseModifier
        .clickable(onClick = onClick)
        .padding(vertical = 16.dp)
    Column(rowModifier, Arrangement.Top, Alignment.Start) {
        // The title is drawn at 17sp.
        Text(row.value.title, fontSize = 17.sp)
        // Display time and location are joined with two spaces, and a null location becomes an
        // empty string, so the result is then the time followed by two trailing spaces.
        Hint(row.value.displayTime() + "  " + row.value.location.orEmpty())
        // find returns the first RankedLink whose row equals this one, or null when none does.
        val link: RankedLink? = matches.find { it.row == row }
        if (link != null) {
            // A fixed prefix comes before the evidence entries, which are joined with a fixed
            // separator; an empty evidence list leaves only the prefix.
            Hint(
                "\u5efa\u8bae\u4f9d\u636e \u00b7 " + link.evidence.joinToString("\u3001"),
                false,
            )
        }
    }
    // Line is emitted after the column closes, so it lies outside the clickable area.
    Line()
}
