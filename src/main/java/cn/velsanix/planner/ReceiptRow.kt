/*
 * Renders one lazy-list row for items[i]: a full-width clickable column with the title in medium
 * weight, its display time, a state line from stateText and a Retry control, followed by a Line. A
 * click runs vm.detail for the row through a remembered DetailAction. The composable is spelled
 * out as Composer calls, so groups, markers and the node must open and close in matching order.
 * skipToGroupEnd reuses the old output when shouldExecute declines.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every index the list asks for must hold an Item, and vm is passed both to the click handler and
 * to Retry.
 */
class ReceiptRow(
    private val items: List<*>,
    private val vm: Planner,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    public override fun invoke(
        `$this$items`: LazyItemScope,
        i: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Caller flags are kept, and only the zero bit groups for the scope and the index are
        // filled in by direct comparison.
        var `$dirty`: Int = `$changed`
        // A changed scope adds 4 and an unchanged one adds 2; for the index it is 32 or 16.
        // Example: both unchanged with changed = 0 gives 18.
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if ((`$changed` and 0x30) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(i)) 32 else 16)
        }
        // shouldExecute gets whether dirty masked with 0x93 differs from 146, plus dirty's lowest
        // bit; when it returns false, the else branch skips the body.
        if (`$composer`.shouldExecute((`$dirty` and 0x93) != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // This throws for an out-of-range i or for an element that is not an Item.
            val row: Item = items[i] as Item
            // This group spans the column and the trailing Line, and the final endReplaceGroup
            // closes it.
            `$composer`.startReplaceGroup(764659521)
            sourceInformation(`$composer`, "CN(row)*40@1710L18,40@1669L340,46@2026L6:Details.kt#j70o5j")
            val baseModifier: Modifier = Modifier.fillMaxWidth()

            // Click handler is remembered and recreated only when vm or row change
            sourceInformationMarkerStart(`$composer`, 2102877385, "CC(remember):Details.kt#9igjgp")
            // Both changedInstance calls always run because or does not short-circuit; a new
            // DetailAction is stored when either instance changed or nothing is remembered yet.
            val invalid: Boolean = `$composer`.changedInstance(vm) or `$composer`.changedInstance(row)
            var remembered: Any? = `$composer`.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = DetailAction(vm, row)
                `$composer`.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            // Padding is applied inside the clickable bounds, so the 12dp vertical space also
            // responds to clicks.
            val rowModifier: Modifier = baseModifier
                .clickable(onClick = onClick)
                .padding(vertical = 12.dp)

            // Expanded Column layout node
            sourceInformationMarkerStart(
                `$composer`,
                1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo",
            )
            // A top-arranged, start-aligned column policy, installed on the node created below.
            val policy: MeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, `$composer`, 0)
            sourceInformationMarkerStart(
                `$composer`,
                -1159599143,
                "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh",
            )
            // These values are gathered before startReusableNode because the updater writes them
            // into the node.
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
            // The node is created only while inserting; otherwise the existing node is reused
            // until endNode.
            `$composer`.startReusableNode()
            if (`$composer`.inserting) {
                `$composer`.createNode(constructor)
            } else {
                `$composer`.useNode()
            }
            // Each set reaches the node only when it is new or the value changed; the modifier is
            // set after the reconcile step.
            val updater = Updater<ComposeUiNode>(`$composer`)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            updater.set(hashCode, ComposeUiNode.SetCompositeKeyHash)
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(`$composer`, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScope: ColumnScope = ColumnScopeInstance
            sourceInformationMarkerStart(
                `$composer`,
                939043167,
                "C41@1776L65,42@1862L29,43@1912L45,44@1978L13:Details.kt#j70o5j",
            )
            // The title is drawn at 17sp with medium weight.
            Text(
                row.value.title, null, 0L, null, 17.sp, null, FontWeight.Medium, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, `$composer`, 1597440, 0, 262062,
            )
            Hint(row.value.displayTime(), false, `$composer`, 0, 2)
            // The second argument is true only when reason has a non-whitespace character; a
            // reason of "  " passes false.
            Hint(stateText(row), !row.reason.isBlank(), `$composer`, 0, 0)
            // Retry's flags pack Planner's stability value in the low bits and Item's shifted left
            // by three.
            Retry(vm, row, `$composer`, Planner.`$stable` or (Item.`$stable` shl 3))
            // These two ends close the content markers; endNode closes the node, then three ends
            // close the ReusableComposeNode, Layout and Column markers.
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            `$composer`.endNode()
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            // The separator Line is emitted after the node is closed, outside the clickable
            // column.
            Line(`$composer`, 0)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // On skip, the composer keeps the previously emitted row unchanged.
            `$composer`.skipToGroupEnd()
        }
    }
}
