/*
 * Picks the dock's panel from the planner's unlock flags and wraps it in a frame told whether the
 * window is short.
 */
package cn.velsanix.planner

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp

@Composable
fun Dock(vm: Planner, a: MainActivity) {
    val compact = compactWindow()
    DockFrame(compact) {
        // Local unlock is checked first, so it wins over cloud unlock; the gate appears only when
        // neither is set.
        if (vm.localUnlocked) LocalOf(vm)
        else if (vm.unlocked) CloudOf(vm, a)
        else GateOf(vm, a)
    }
}

@Composable
fun compactWindow(): Boolean {
    val info = LocalWindowInfo.current
    val h = info.containerSize.height
    val density = LocalDensity.current
    // Compact when the window's container height is below 500dp
    val FULL_HEIGHT = 500.dp
    // The pixel height is converted using the current density, so 1000px at density 2.5 gives
    // 400dp, which counts as compact.
    return with(density) { h.toDp() < FULL_HEIGHT }
}
