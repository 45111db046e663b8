/*
 * Draws the planner's bottom dock as an extension on MainActivity, reading and driving the Planner
 * passed in. From top to bottom it stacks an optional banner, a rounded entry bar and a two-tab
 * switcher. Each control first calls p.go, so the Planner's page state decides what the rest of
 * the app shows. The caller owns the banner text and its dismissal through banner and clearBanner.
 * In compact mode the stack hugs the start edge at part of the width instead of spanning it
 * centered.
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
                    .background(palette.surface, Sheet)
                    .border(1.dp, palette.outlineVariant, Sheet)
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
                                if (page == Page.TODAY) p.setDate(p.today)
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
