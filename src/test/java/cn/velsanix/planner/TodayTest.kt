/*
 * Drives Today, the list and a row's details as a user would, over three rows stored through the
 * app's own confirm path: two today (one timed, one without a time) and one tomorrow. It moves
 * between days, follows the 待补时间 link from under the 未排定 rows, narrows the list by filter
 * and search, marks a row done and undoes it from the snackbar, and removes a row from the app
 * only.
 */
package cn.velsanix.planner

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.velsanix.planner.core.Candidate
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class TodayTest {
    private val fresh = fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val planner get() = rule.activity.planner
    private val today = LocalDate.now()
    private val tomorrow = today.plusDays(1)
    private val all = listOf("牙医复诊", "交水费", "项目周会")

    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun row(title: String) = planner.rows.single { it.value.title == title }

    /** Confirms the three picks and any more from the review page, then finishes the receipt back to Today. */
    private fun store(vararg more: Candidate) {
        until { planner.ready }
        listOf(
            Candidate(title = "牙医复诊", kind = "event", date = "$today", start = "10:00", end = "11:00", location = "协和医院"),
            Candidate(title = "交水费", date = "$today", notes = "带上发票"),
            Candidate(title = "项目周会", kind = "event", date = "$tomorrow", start = "15:00", end = "16:00"),
            *more,
        ).forEach {
            planner.editor()
            planner.finishEdit(Pick(it))
            until { planner.page == Page.REVIEW && !planner.busy }
        }
        planner.confirm(planner.batch, planner.prefs)
        until { planner.page == Page.RESULT && !planner.busy }
        rule.onNodeWithText("完成").performClick()
        until { planner.page == Page.TODAY }
    }

    /** Only the named titles of the three stand on the page. */
    private fun shows(vararg titles: String) = all.forEach {
        if (it in titles) rule.onNodeWithText(it).assertIsDisplayed() else rule.onNodeWithText(it).assertDoesNotExist()
    }

    @Test fun todayShowsTheShownDayAndMovesBetweenDays() {
        store()
        shows("牙医复诊", "交水费")
        rule.onNodeWithText("今天 2 项待办", substring = true).assertIsDisplayed()
        rule.onNodeWithContentDescription("后一天").performClick()
        assertEquals(tomorrow, planner.date)
        shows("项目周会")
        rule.onNodeWithContentDescription("前一天").performClick()
        rule.onNodeWithContentDescription("前一天").performClick()
        assertEquals(today.minusDays(1), planner.date)
        shows()
        rule.onNodeWithText("这天还没有安排。").assertIsDisplayed()
        rule.onNodeWithText("回到今天").performClick()
        assertEquals(today, planner.date)
        // A day cell of the strip switches to its date; the dock's 今天 tab returns to today.
        rule.onNodeWithContentDescription(tomorrow.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))).performClick()
        assertEquals(tomorrow, planner.date)
        shows("项目周会")
        rule.onNodeWithText("今天").performClick()
        assertEquals(today, planner.date)
        shows("牙医复诊", "交水费")
    }

    @Test fun untimedRowsStandUnderTheirHeadingAndTheLinkOpensTheirFilter() {
        store(Candidate(title = "买电池"))
        // At 08:00 the now line stands under 牙医复诊, the day's next row, above the 未排定 rows.
        rule.runOnUiThread { planner.instant = today.atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant() }
        val tops = listOf(rule.onNodeWithText("牙医复诊"), rule.onNodeWithContentDescription("现在"),
            rule.onNodeWithText("未排定"), rule.onNodeWithText("交水费")).map { it.assertIsDisplayed().getUnclippedBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
        // The undated row counts too, as the list's 待补时间 filter lists it.
        rule.onNodeWithText("还有 2 件事待补时间").performClick()
        until { planner.page == Page.LIST }
        // The filter chip is selected; the undated row's own time text reads 待补时间 too.
        rule.onAllNodesWithText("待补时间")[0].assertIsSelected()
        shows("交水费")
        rule.onNodeWithText("买电池").assertIsDisplayed()
    }

    @Test fun listFiltersAndSearchNarrowTheRows() {
        store()
        rule.onNodeWithText("清单").performClick()
        until { planner.page == Page.LIST }
        shows(*all.toTypedArray())
        rule.onNodeWithText("待补时间").performClick()
        shows("交水费")
        rule.onNodeWithText("待办").performClick()
        // The search runs over location, notes and the time text as well as the title.
        val search = rule.onNode(hasSetTextAction())
        search.performTextInput("医院")
        shows("牙医复诊")
        search.performTextClearance()
        search.performTextInput("发票")
        shows("交水费")
        search.performTextClearance()
        search.performTextInput("15:00")
        shows("项目周会")
        search.performTextClearance()
        // The row's own toggle marks it done; it leaves 待办 and stands under 已完成.
        rule.onNodeWithContentDescription("标为完成，牙医复诊").performClick()
        until { !planner.busy && row("牙医复诊").done }
        shows("交水费", "项目周会")
        rule.onNodeWithText("已完成").performClick()
        shows("牙医复诊")
        // A draft left open is offered from the list.
        rule.onNodeWithText("继续未处理草稿").assertDoesNotExist()
        planner.input("周五交报告", 5)
        rule.onNodeWithText("继续未处理草稿").performClick()
        assertEquals(Page.INPUT, planner.page)
    }

    @Test fun doneFromDetailsThenUndoRestoresTheRow() {
        store()
        val before = row("牙医复诊")
        rule.onNodeWithText("牙医复诊").performClick()
        until { planner.page == Page.DETAILS }
        rule.onNodeWithText("协和医院").assertIsDisplayed()
        rule.onNodeWithText("标为完成").performClick()
        until { !planner.busy && row("牙医复诊").done }
        rule.onNodeWithText("恢复待办").assertIsDisplayed()
        rule.onNodeWithText("已完成，日历不变").assertIsDisplayed()
        rule.onNodeWithText("撤销").performClick()
        until { !planner.busy && !row("牙医复诊").done }
        rule.onNodeWithText("已恢复待办").assertIsDisplayed()
        assertEquals(before.copy(revision = before.revision + 2, operation = row("牙医复诊").operation), row("牙医复诊"))
        assertNull(planner.undo)
        rule.onNodeWithContentDescription("返回").performClick()
        until { planner.page == Page.TODAY }
        shows("牙医复诊", "交水费")
    }

    @Test fun removingFromTheAppRemovesTheRow() {
        store()
        rule.onNodeWithText("交水费").performClick()
        until { planner.page == Page.DETAILS }
        rule.onNodeWithText("移除").performClick()
        // A row with no calendar event is only offered removal from the app.
        rule.onNodeWithText("同步移除").assertDoesNotExist()
        rule.onNodeWithText("仅从应用移除").performClick()
        until { !planner.busy && planner.page == Page.TODAY }
        assertFalse(planner.rows.any { it.value.title == "交水费" })
        rule.onNodeWithText("仅从本应用移除").assertIsDisplayed()
        shows("牙医复诊")
    }
}
