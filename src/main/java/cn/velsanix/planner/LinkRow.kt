/*
 * Renders one lazy-list row for items[i]: a full-width clickable column with the item's title, its
 * time and location, and, when matches holds a RankedLink for that row, a hint listing its
 * evidence, followed by a Line. A click calls vm.bind with the row through a remembered
 * BindAction. The body is spelled out as direct Composer calls, so every group, marker and node
 * that starts must end in the reverse order. When shouldExecute declines, skipToGroupEnd keeps the
 * previous output.
 */
package cn.velsanix.planner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items must hold an Item at every index the list asks for, and matches is searched again each
 * time a row's body runs.
 */
class LinkRow(
    private val items: List<*>,
    private val vm: Planner,
    private val matches: List<RankedLink>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    public override fun invoke(
        `$this$items`: LazyItemScope,
        i: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Starts from the caller's change flags and fills in only the bits the caller left at
        // zero, by asking the composer directly.
        var `$dirty`: Int = `$changed`
        // When the caller set no bits under mask 6, the scope is compared: 4 if changed, 2 if not;
        // the index is handled the same way below with 32 and 16. Example: changed = 0 with an
        // unchanged scope and index gives dirty = 2 or 16 = 18.
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if ((`$changed` and 0x30) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(i)) 32 else 16)
        }
        // The body runs only when shouldExecute agrees; it receives whether dirty masked with 0x93
        // differs from 146, plus the lowest dirty bit.
        if (`$composer`.shouldExecute((`$dirty` and 0x93) != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // items[i] throws if i is out of range, and the cast throws if that element is not an
            // Item.
            val row: Item = items[i] as Item
            // This replace group wraps the whole row including the trailing Line, and the last
            // endReplaceGroup closes it.
            `$composer`.startReplaceGroup(46759249)
            sourceInformation(`$composer`, "CN(row)*74@3254L16,74@3213L331,79@3557L6:Details.kt#j70o5j")
            val baseModifier: Modifier = Modifier.fillMaxWidth()

            // Click handler is remembered and recreated only when vm or row change
            sourceInformationMarkerStart(`$composer`, -829774652, "CC(remember):Details.kt#9igjgp")
            // The non-short-circuit or makes changedInstance run for both vm and row, so each one
            // is compared and recorded; the handler is also built on first composition, when
            // rememberedValue returns Composer.Empty.
            val invalid: Boolean = `$composer`.changedInstance(vm) or `$composer`.changedInstance(row)
            var remembered: Any? = `$composer`.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = BindAction(vm, row)
                `$composer`.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            // clickable comes before padding, so the 16dp vertical padding lies inside the click
            // area.
            val rowModifier: Modifier = baseModifier
                .clickable(onClick = onClick)
                .padding(vertical = 16.dp)

            // Expanded Column layout node
            sourceInformationMarkerStart(
                `$composer`,
                1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo",
            )
            // Children stack from the top and align to the start edge; the layout node that uses
            // this policy is emitted directly below.
            val policy: MeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, `$composer`, 0)
            sourceInformationMarkerStart(
                `$composer`,
                -1159599143,
                "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh",
            )
            // Key hash, composition locals and the materialized modifier are read before the node
            // starts because the updater pushes them into it.
            val hashCode: Int = `$composer`.compositeKeyHashCode.hashCode()
            val localMap: CompositionLocalMap = `$composer`.currentCompositionLocalMap
            val materialized: Modifier = `$composer`.materializeModifier(rowModifier)
            val constructor: () -> ComposeUiNode = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                `$composer`,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp",
            )
            if (`$composer`.applier !is Applier<*>) {
                invalidApplier()
            }
            // A new node is created while the composer is inserting, and on recomposition the
            // existing one is reused; endNode further down closes it.
            `$composer`.startReusableNode()
            if (`$composer`.inserting) {
                `$composer`.createNode(constructor)
            } else {
                `$composer`.useNode()
            }
            // set applies a value when the node is new or the value differs from the last one; the
            // modifier goes last, after reconcile runs the deactivated-node assertion.
            val updater = Updater<ComposeUiNode>(`$composer`)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            updater.set(hashCode, ComposeUiNode.SetCompositeKeyHash)
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(`$composer`, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScope: ColumnScope = ColumnScopeInstance
            sourceInformationMarkerStart(`$composer`, 2108953037, "C75@3314L36,76@3367L63:Details.kt#j70o5j")
            // The title is drawn at 17sp.
            Text(
                row.value.title, null, 0L, null, 17.sp, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, `$composer`, 24576, 0, 262126,
            )
            // Display time and location are joined with two spaces, and a null location becomes an
            // empty string, so the result is then the time followed by two trailing spaces.
            Hint(row.value.displayTime() + "  " + row.value.location.orEmpty(), false, `$composer`, 0, 2)
            // find returns the first RankedLink whose row equals this one, or null when none does.
            val link: RankedLink? = matches.find { it.row == row }
            // The two group keys differ, so the composer keeps the content with and without
            // evidence apart; the single endReplaceGroup after the branch closes whichever group
            // was started.
            if (link == null) {
                `$composer`.startReplaceGroup(2109109678)
            } else {
                `$composer`.startReplaceGroup(2109109679)
                sourceInformation(`$composer`, "*77@3483L45")
                // A fixed prefix comes before the evidence entries, which are joined with a fixed
                // separator; an empty evidence list leaves only the prefix.
                Hint(
                    "\u5efa\u8bae\u4f9d\u636e \u00b7 " + link.evidence.joinToString("\u3001"),
                    false,
                    `$composer`,
                    0,
                    2,
                )
            }
            `$composer`.endReplaceGroup()
            // These two ends close the two content markers, and the three after endNode close the
            // ReusableComposeNode, Layout and Column markers, which keeps starts and ends
            // balanced.
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            `$composer`.endNode()
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            // Line is emitted after the column node closes, so it lies outside the clickable area.
            Line(`$composer`, 0)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the composer keeps the row's earlier content and nodes.
            `$composer`.skipToGroupEnd()
        }
    }
}
