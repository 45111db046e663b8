/*
 * Draws a row's actions. Split and merge appear only in creation mode, while removal is always
 * offered.
 */
package cn.velsanix.planner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class ReviewPageActions(
    private val create: Boolean,
    private val vm: Planner,
    private val pick: Pick,
    private val choices: List<Pick>
) {
    @Composable operator fun invoke(strip: RowScope) {
        if (create) {
            Tap("拆开", onClick = { vm.split(pick) })
            // Merge is hidden on the last choice because no next entry exists. Equality with the
            // list's last pick decides which choice that is.
            if (pick != choices.last()) Tap("合并下一条", onClick = { vm.merge(pick) })
        }
        Tap("移出本次", onClick = { vm.remove(pick.id) })
    }
}
