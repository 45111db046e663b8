/*
 * Picks what the whole window shows from the state held on Planner: a spinner or a load error with
 * a retry button until ready, then the main layout. That layout stacks an optional header with
 * back button and page title, a progress bar while busy, a dismissible error banner, the current
 * page's body and an optional Dock. A snackbar sits over it at the bottom. A guest-transfer Notice
 * is drawn after both branches, so it can appear whether or not Planner is ready.
 */
package cn.velsanix.planner

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.velsanix.planner.core.Candidate
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The entry MainActivity calls: the dock belongs to TODAY and LIST, the pages without a header,
 * and each non-empty planner.feedback is shown once through the snackbar, then cleared. While
 * planner.undo holds a row just marked done, the snackbar offers 撤销, which toggles it back.
 */
@Composable
fun Screens(planner: Planner, activity: MainActivity) {
    val state = remember { SnackbarHostState() }
    LaunchedEffect(planner.feedback) {
        if (planner.feedback.isNotEmpty()) {
            val undo = planner.undo
            val result = state.showSnackbar(planner.feedback, if (undo != null) "撤销" else null, duration = SnackbarDuration.Long)
            planner.feedback = ""
            if (undo != null && planner.undo == undo) planner.undo = null
            if (undo != null && result == SnackbarResult.ActionPerformed) planner.done(undo, reversing = true)
        }
    }
    Screens(planner, state, planner.page == Page.TODAY || planner.page == Page.LIST, planner.page, activity)
}

@Composable
fun Screens(planner: Planner, state: SnackbarHostState, dock: Boolean, page: Page, activity: MainActivity) {
    // Until ready, a blank error means loading is still under way and shows the spinner; any
    // non-blank error replaces it with the message and a retry that calls restore.
    if (!planner.ready) Box(contentAlignment = Alignment.Center) {
        if (planner.error.isBlank()) CircularProgressIndicator()
        else Column(gutter, Arrangement.Top, Alignment.Start) {
            Hint(planner.error, emphasized = true)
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
                        Hint(planner.error, emphasized = true)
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
        close = remember(planner) { { planner.guestCount = 0 } },
        ok = remember(planner) { { planner.transfer() } },
    )
}

/*
 * Draws the activity's dock in a frame told whether the window is short. The dock's banner is the
 * draft's notice (batch.message), which tapping the banner clears.
 */
@Composable
fun Dock(vm: Planner, a: MainActivity) {
    val compact = compactWindow()
    DockFrame(compact) {
        a.Dock(vm, compact, vm.batch.message) { vm.batch = vm.batch.copy(message = "") }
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

/*
 * Draws the planner's bottom dock as an extension on MainActivity, reading and driving the Planner
 * passed in. From top to bottom it stacks an optional banner, a rounded entry bar and a two-tab
 * switcher. Each control first calls p.go, so the Planner's page state decides what the rest of
 * the app shows. The caller owns the banner text and its dismissal through banner and clearBanner.
 * In compact mode the stack hugs the start edge at part of the width instead of spanning it
 * centered.
 */
/**
 * With compact set, the banner takes 56% and the entry bar 58% of the available width, aligned to
 * the start. Otherwise both fill the width and the column centers its children.
 */
@Composable
private fun MainActivity.Dock(
    p: Planner,
    compact: Boolean,
    banner: String,
    clearBanner: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, top = 2.dp, bottom = 2.dp),
        horizontalAlignment = if (compact) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        // Visibility follows isNotBlank, so an empty or whitespace-only banner fades out instead
        // of showing an empty chip.
        AnimatedVisibility(
            banner.isNotBlank(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Tapping the chip clears the banner before opening the input page. The clickable sits
            // between the two paddings, so the outer 6dp and 4dp gaps are not tappable while the
            // inner 12dp by 9dp padding is.
            Row(
                Modifier
                    .fillMaxWidth(if (compact) .56f else 1f)
                    .padding(bottom = 6.dp, end = 4.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(palette.primaryContainer)
                    .clickable {
                        clearBanner()
                        p.go(Page.INPUT)
                    }
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Glyph(
                    Symbol.INFO,
                    palette.onPrimaryContainer,
                    18.dp,
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the message the space left over and cuts it to one ellipsized
                // line, which keeps the trailing 查看 label in view.
                Text(
                    banner,
                    color = palette.onPrimaryContainer,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "查看",
                    color = palette.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Inside this provider, density and font scale are both fixed at 1. Every dp and sp below
        // therefore converts to exactly one pixel, whatever the screen density or the user's
        // font-size setting.
        CompositionLocalProvider(LocalDensity provides Density(1f, 1f)) {
            Row(
                Modifier
                    .fillMaxWidth(if (compact) .58f else 1f)
                    .background(palette.surface, sheet)
                    .border(1.dp, palette.outlineVariant, sheet)
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The placeholder switches to a continue prompt while p.draft is true. The whole
                // text area, at least 48dp tall, is the tap target that opens the input page.
                Text(
                    if (p.draft) "继续记录…" else "记一件事…",
                    modifier = Modifier
                        .weight(1f)
                        .clickable { p.go(Page.INPUT) }
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 12.dp, vertical = 13.dp),
                    color = palette.onSurfaceVariant,
                    fontSize = 16.sp,
                )
                // Opens the input page and inserts the clipboard text into the draft
                Row(
                    Modifier
                        .heightIn(min = 48.dp)
                        .clickable(
                            onClickLabel = "将文字插入草稿",
                            role = Role.Button,
                        ) {
                            // The page switch is requested before paste() runs; with
                            // mergeDescendants, the glyph and label below are announced as one
                            // button carrying the given description.
                            p.go(Page.INPUT)
                            paste()
                        }
                        .padding(horizontal = 10.dp)
                        .semantics(mergeDescendants = true) { contentDescription = "主动粘贴" },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Glyph(
                        Symbol.PASTE,
                        size = 20.dp,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        "粘贴",
                        color = palette.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // A 1dp by 22dp divider in the outline color separates the paste control from the
                // voice tool.
                Box(
                    Modifier
                        .width(1.dp)
                        .height(22.dp)
                        .background(palette.outlineVariant)
                )
                // Like the paste control, this switches to the input page first and then calls ask
                // with the "voice" key.
                Tool(Symbol.MIC, "语音输入") {
                    p.go(Page.INPUT)
                    ask("voice")
                }
            }
            Row(
                Modifier
                    .padding(top = 6.dp, bottom = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only TODAY and LIST get tabs, each with an equal share of the row. Selection is
                // compared against p.page, so when another page such as INPUT is current, neither
                // tab is highlighted.
                listOf(Page.TODAY, Page.LIST).forEach { page ->
                    val selected = p.page == page
                    val color = if (selected) palette.primary
                        else palette.onSurfaceVariant
                    // The selected semantic together with Role.Tab lets accessibility services
                    // announce which tab is active.
                    Row(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp)
                            .semantics { this.selected = selected }
                            .clickable(role = Role.Tab) {
                                p.go(page)
                                // Choosing TODAY also resets the planner's date to p.today, so
                                // returning to the tab after browsing other dates lands on the
                                // current day. LIST leaves the date unchanged.
                                if (page == Page.TODAY) p.date = p.today
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Glyph(
                            if (page == Page.TODAY) Symbol.TODAY
                            else Symbol.LIST,
                            color,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (page == Page.TODAY) "今天" else "清单",
                            color = color,
                            fontWeight = if (selected) FontWeight.SemiBold
                                else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Compose building blocks for the planner screens: a frame that lays out its content in a row or a
 * column, date checks on candidate entries and items, and a top title bar. The title bar routes
 * its only action through the planner to the settings page.
 */
@Composable
private fun DockFrame(compact: Boolean, content: @Composable () -> Unit) {
    // In compact mode the children sit side by side and are vertically centred. Otherwise they
    // stack from the top, with 8 dp of extra top padding on the same gutter.
    if (compact) Row(modifier = gutter, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { content() }
    else Column(modifier = gutter.padding(top = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { content() }
}

// A span covers the given day if it starts before it and ends after it; an end exactly on
// that day only counts when the entry is all-day or doesn't end at midnight.
internal fun on(value: Candidate, day: String): Boolean {
    // A candidate with no start day never matches.
    val s = value.day() ?: return false
    if (s == day) return true
    val e = value.endDate ?: return false
    // Days are compared as strings, so they must sort lexically. Example: a timed entry from the
    // 2nd to the 5th ending at 00:00 matches the 3rd and 4th, but not the 5th.
    return s < day && (e > day || e == day && (value.allDay || value.end != "00:00"))
}

/**
 * Because && binds tighter, a missing clock counts only for entries that aren't all-day. Any
 * leftover date options also make the item incomplete.
 */
internal fun incomplete(item: Item): Boolean = item.value.day() == null || !item.value.allDay && item.value.clock() == null || item.value.dateOptions.isNotEmpty()

@Composable
fun TitleBar(title: String, vm: Planner) {
    Row(modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 8.dp, bottom = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The weight of 1f gives the title all the spare width, which pushes the tool to the end
        // of the row.
        Text(text = title, modifier = Modifier.weight(1f).semantics { heading() }, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp)
        Tool(Symbol.PERSON, "账号与设置") { vm.go(Page.SETTINGS) }
    }
}

/*
 * Builds the Today screen's scrolling content as entries in a lazy list. There is one header
 * entry, then a keyed row for each timed item, an optional section label, a keyed row for each
 * untimed item and an optional footer link. Every tap writes straight into the shared Planner
 * (date, filter, query) or calls one of its actions, so the list recomposes from the
 * new state. The compact flag chooses between a single header row and a title bar with a strip of
 * neighbouring days.
 */
// Body of the Today screen's lazy list: the day header with its previous and next buttons, the
// item lists, and the hints shown when a day has nothing planned or items still lack a time.
internal fun LazyListScope.todayLazyContent(
    timedItems: List<Item>,
    untimedItems: List<Item>,
    untimedCount: Int,
    compact: Boolean,
    dayTitle: String,
    planner: Planner,
    date: LocalDate,
    dayItems: List<Item>,
    nowRow: Item? = null,
) {
    // Header, divider and empty-day hint form one lazy item, so they always scroll together and
    // stay first.
    item {
        // In the compact row the title takes the spare width through weight(1f), which pushes the
        // buttons to the end. The return-to-today link shows on every date here, while the wide
        // layout hides it on today itself.
        if (compact) {
            Row(gutter, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(dayTitle, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).semantics { heading() })
                Tool(Symbol.LEFT, "前一天") { goToPreviousDay(planner, date) }
                Tap("回到今天") { planner.date = planner.today }
                Tool(Symbol.RIGHT, "后一天") { goToNextDay(planner, date) }
                Tool(Symbol.PERSON, "账号与设置") { planner.go(Page.SETTINGS) }
            }
        } else {
            TitleBar(dayTitle, planner)
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Tool(Symbol.LEFT, "前一天") { goToPreviousDay(planner, date) }
                // BoxWithConstraints measures the space left between the two arrow buttons, so the
                // day strip adapts to that width rather than to the screen's width.
                BoxWithConstraints(Modifier.weight(1f)) {
                    // Show two days on each side only when there is room and the font is not enlarged.
                    val radius = if (maxWidth >= 240.dp && LocalDensity.current.fontScale <= 1.25f) 2 else 1
                    Row(verticalAlignment = Alignment.Top) {
                        // The range is inclusive, so radius 2 gives five equally weighted cells
                        // and radius 1 gives three, with the selected date always in the middle.
                        for (offset in -radius..radius) {
                            val itemDate = date.plusDays(offset.toLong())
                            val selected = date == itemDate
                            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so
                            // subtracting 1 indexes the seven-character string at 0 to 6. Today's
                            // cell replaces the weekday with its own label.
                            val weekLabel = if (itemDate == planner.today) "今天" else "周${"一二三四五六日"[itemDate.dayOfWeek.value - 1]}"
                            // Colour precedence: the selected day wins and pairs with the primary
                            // fill set below, today comes next, and every other day is muted.
                            val dayNumberColor = if (selected) palette.onPrimary else if (itemDate == planner.today) palette.primary else palette.onSurfaceVariant
                            val title = itemDate.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))
                            // clearAndSetSemantics drops the two child Text labels from
                            // accessibility, so screen readers announce only what
                            // daySemantics sets for the cell.
                            Column(
                                Modifier.weight(1f)
                                    .heightIn(min = 52.dp)
                                    .clickable(role = Role.Button) { planner.date = itemDate }
                                    .clearAndSetSemantics { daySemantics(selected, title, itemDate, planner) },
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Column(
                                    Modifier.background(if (selected) palette.primary else Color.Transparent, RoundedCornerShape(12.dp))
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Top,
                                ) {
                                    Text(weekLabel, fontSize = 12.sp, color = dayNumberColor, lineHeight = 18.sp)
                                    Text("${itemDate.dayOfMonth}", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = dayNumberColor, lineHeight = 22.sp)
                                }
                            }
                        }
                    }
                }
                Tool(Symbol.RIGHT, "后一天") { goToNextDay(planner, date) }
            }
            if (date != planner.today) {
                Box(gutter, contentAlignment = Alignment.TopStart) { Tap("回到今天") { planner.date = planner.today } }
            }
        }
        // The compact header has no day strip above the divider, so the divider gets no extra top
        // gap there.
        Box(gutter.padding(top = if (compact) 0.dp else 14.dp, bottom = 6.dp), contentAlignment = Alignment.TopStart) { Line() }
        // Checks dayItems rather than the two lists passed in, and words the hint differently for
        // today than for other dates.
        if (dayItems.isEmpty()) Box(gutter.padding(top = 40.dp, bottom = 20.dp), contentAlignment = Alignment.TopStart) {
            Hint(if (date == planner.today) "今天还没有安排。" else "这天还没有安排。")
        }
    }
    // Ids serve as keys, so row state follows its item when the list reorders. Ids must also be
    // unique across both the timed and untimed lists, because a lazy list rejects duplicate keys.
    items(timedItems, key = { it.id }) { item ->
        // A timed row is a Board, which marks the item under way or next today.
        Board(planner, item, compact)
        // Uses an identity check, so only the chosen row instance gets the line.
        if (item === nowRow) NowLine()
    }
    if (untimedItems.isNotEmpty()) item {
        Box(gutter.padding(top = 16.dp, bottom = 8.dp), contentAlignment = Alignment.TopStart) {
            Text("未排定", fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.semantics { heading() })
        }
    }
    items(untimedItems, key = { it.id }) { item ->
        Board(planner, item, compact)
    }
    // untimedCount is passed in separately from untimedItems, and the footer shows only when it is
    // positive. Filter and query are set before go(Page.LIST), so the list page opens with those
    // values already in place.
    if (untimedCount > 0) item {
        Box(gutter.padding(top = 16.dp), contentAlignment = Alignment.TopStart) {
            Tap("还有 $untimedCount 件事待补时间") {
                planner.filter = 1
                planner.query = ""
                planner.go(Page.LIST)
            }
        }
    }
}

/*
 * Defines day-stepping helpers, accessibility semantics for day cells, and the Things list screen.
 * Things derives its visible rows from planner.rows by status filter and search text, sorts them,
 * then shows a search field, filter chips, an optional draft-resume button and the rows in one
 * LazyColumn. The screen reads and writes Planner's query, filter and date fields directly.
 */
// Day stepping and day-cell semantics used by the Today screen.
private fun goToPreviousDay(planner: Planner, date: LocalDate) {
    // Steps from the date passed in rather than planner.date; LocalDate handles month and year
    // rollover, so 1 March becomes the last day of February.
    planner.date = date.minusDays(1)
}

private fun goToNextDay(planner: Planner, date: LocalDate) {
    planner.date = date.plusDays(1)
}

// Marks a day cell as selected, reads it out with a "today" suffix when it is
// today, and lets accessibility services switch the planner to that day.
private fun SemanticsPropertyReceiver.daySemantics(selected: Boolean, label: String, date: LocalDate, planner: Planner) {
    this.selected = selected
    contentDescription = label + if (date == planner.today) "，今天" else ""
    // Returning true reports the accessibility action as handled.
    onClick("切换到$label") {
        planner.date = date
        true
    }
}

@Composable
fun Things(planner: Planner) {
    // Filter 0: open, 1: open but missing a time, 2: done; then match the search text.
    val list = planner.rows
        .filter { if (planner.filter == 1) !it.done && incomplete(it) else if (planner.filter == 2) it.done else !it.done }
        .filter { listOfNotNull(it.value.title, it.value.location, it.value.notes, it.value.displayTime()).any { x -> x.contains(planner.query.trim(), true) } }
        .sortedWith(compareBy({ it.value.day() ?: "9999" }, { it.value.clock() }))

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            TitleBar("清单", planner)
            Column(gutter, Arrangement.Top, Alignment.Start) {
                OutlinedTextField(
                    planner.query,
                    { planner.query = it },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("搜索") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    singleLine = true,
                    shape = sheet
                )
                Strip {
                    var idx = 0
                    for (label in listOf("待办", "待补时间", "已完成")) {
                        // Copying to a fresh val per pass gives each click lambda its own index,
                        // so the third chip sets filter 2.
                        val i = idx++
                        Tap(label, i == planner.filter) { planner.filter = i }
                    }
                }
                if (planner.draft) {
                    Tap("继续未处理草稿") {
                        // Resumes at REVIEW when the batch already has picks, otherwise at INPUT.
                        planner.go(if (planner.batch.picks.isEmpty()) Page.INPUT else Page.REVIEW)
                    }
                }
                Line()
                if (list.isEmpty()) {
                    Spacer(Modifier.height(28.dp))
                    Hint("这里还没有事项。")
                }
            }
        }
        // Rows are keyed by id, which must be unique within the list.
        items(list.size, key = { index -> list[index].id }, itemContent = { index -> with(ThingsItemContent(list, planner)) { invoke(index) } })
    }
}

/*
 * Helpers keep a capture field's Compose state and forward its edits and submits to a Planner.
 */
internal fun captureDraftText(state: MutableState<String>): String = state.value
internal fun captureFieldValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

internal fun setCaptureText(state: MutableState<String>, value: String) {
  state.value = value
}

internal fun setCaptureFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
  state.value = value
}

internal fun onCaptureFieldChange(
  planner: Planner,
  state: MutableState<TextFieldValue>,
  value: TextFieldValue
) {
  // Stores the value before notifying the planner, passing the text, then the selection end, then
  // its start.
  setCaptureFieldValue(state, value)
  planner.input(value.text, value.selection.end, value.selection.start)
}

internal fun onCaptureSubmit(
  planner: Planner,
  draft: MutableState<String>
) {
  // Only the exact text "clear" clears the draft; any other text is parsed, and both paths empty
  // the draft.
  if (captureDraftText(draft) == "clear") planner.clearDraft() else planner.parse()
  setCaptureText(draft, "")
}
