/*
 * Picks what the whole window shows from the state held on Planner: a spinner or a load error with
 * a retry button until ready, then the main layout. That layout stacks an optional header with
 * back button and page title, a progress bar while busy, a dismissible error banner, the current
 * page's body and an optional Dock. A snackbar sits over it at the bottom. A guest-transfer Notice
 * is drawn after both branches, so it can appear whether or not Planner is ready.
 */
package cn.velsanix.planner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.NoWhenBranchMatchedException

@Composable
fun Screens(planner: Planner, state: SnackbarHostState, dock: Boolean, page: Page, activity: MainActivity) {
    // Until ready, a blank error means loading is still under way and shows the spinner; any
    // non-blank error replaces it with the message and a retry that calls restore.
    if (!planner.ready) Box(contentAlignment = Alignment.Center) {
        if (planner.error.isBlank()) CircularProgressIndicator()
        else Column(gutter, Arrangement.Top, Alignment.Start) {
            Hint(planner.error, error = true)
            // remember(planner) keeps the same lambda instance across recompositions and only
            // rebuilds it when planner changes.
            Tap("重新读取本机数据", onClick = remember(planner) { { planner.restore() } })
        }
    } else Box(Modifier.fillMaxSize().safeDrawingPadding().imePadding(), Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            // When dock is true the header row and divider are left out, and Dock is drawn under
            // the page body instead.
            if (!dock) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the pages listed here have a header title, so TODAY or LIST reaching
                    // this when throws.
                    val title = when (page) {
                        Page.INPUT -> "记录"
                        // The count comes from batch.picks, so three picks give "整理出 3 件事".
                        Page.REVIEW -> "整理出 ${planner.batch.picks.size} 件事"
                        // The EDIT title depends on planner.current: a null value gives the
                        // candidate title, and anything else gives the item title.
                        Page.EDIT -> if (planner.current == null) "编辑候选" else "修改事项"
                        Page.SETTINGS -> "账号与设置"
                        Page.ACCOUNT -> "账号管理"
                        Page.MEMBER -> planner.tools.panel.title
                        Page.LINK -> "选择要关联的事项"
                        Page.DETAILS -> "事项详情"
                        Page.RESULT -> "保存结果"
                        else -> throw NoWhenBranchMatchedException()
                    }
                    Tool(
                        Symbol.LEFT,
                        label = "返回",
                        onClick = remember(activity) {
                            {
                                // Speech is cancelled first, then back is sent through the
                                // activity's dispatcher, so the header button takes the same back
                                // path as the system gesture.
                                activity.speech.cancel()
                                activity.onBackPressedDispatcher.onBackPressed()
                            }
                        },
                    )
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f).semantics { heading() },
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 28.sp,
                    )
                    // The settings shortcut is offered only on the REVIEW and EDIT pages.
                    if (page == Page.REVIEW || page == Page.EDIT)
                        Tool(
                            Symbol.PERSON,
                            label = "账号与设置",
                            onClick = remember(planner) { { planner.go(Page.SETTINGS) } },
                        )
                }
                Line()
            }
            if (planner.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // This test is isNotEmpty, while the not-ready branch tests isBlank, so an error of
            // only whitespace still shows this banner.
            if (planner.error.isNotEmpty())
                Row(gutter, Arrangement.Start, Alignment.CenterVertically) {
                    // A polite live region makes accessibility services announce a new error
                    // without cutting off current speech.
                    Box(Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite }, Alignment.TopStart) {
                        Hint(planner.error, error = true)
                    }
                    // Setting the error to an empty string hides the banner on the next
                    // recomposition.
                    Tap("知道了", onClick = remember(planner) { { planner.error = "" } })
                }
            // weight(1f) gives the page body all the height left after the header, progress bar,
            // banner and Dock.
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
                // Keyed by page and owner so the page's state is rebuilt when either changes.
                key(page, planner.owner) {
                    // Unlike the title above, this when covers all eleven pages, so every page has
                    // a body.
                    when (page) {
                        Page.INPUT -> Capture(planner, activity)
                        Page.REVIEW -> ReviewPage(planner)
                        Page.EDIT -> Editor(planner, activity)
                        Page.SETTINGS -> Preferences(planner, activity)
                        Page.ACCOUNT -> Account(planner)
                        Page.MEMBER -> MemberPage(planner, activity)
                        Page.LINK -> LinkPage(planner)
                        Page.DETAILS -> Detail(planner)
                        Page.RESULT -> Receipt(planner)
                        Page.TODAY -> Today(planner)
                        Page.LIST -> Things(planner)
                    }
                }
            }
            if (dock) Dock(planner, activity)
        }
        // The snackbar host comes after the column in the Box, so it draws on top of the content,
        // aligned to the bottom.
        SnackbarHost(state, Modifier.align(Alignment.BottomCenter))
        // While busy, a full-size clickable box swallows touches meant for the content below.
        if (planner.busy) Box(
            Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, enabled = true, onClick = {}),
        )
    }
    // The notice shows while guestCount is positive; dismiss sets the count to zero, and accept
    // hands the move over to transfer.
    if (planner.guestCount > 0) Notice(
        "转入访客事项？",
        "将本机 ${planner.guestCount} 条访客事项移至当前账号的本机空间。可能有重复，原日历关联保留。不会上传。",
        "确认转入",
        dismiss = remember(planner) { { planner.guestCount = 0 } },
        accept = remember(planner) { { planner.transfer() } },
    )
}
