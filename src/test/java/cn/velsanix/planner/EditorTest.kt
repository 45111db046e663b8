/*
 * Drives the edit page as a user would: writes an entry by hand from the input page, looks into
 * settings on the way and confirms it, settles a parsed pick's 日期待定 and missing-time notes by
 * giving its date and start, revises a stored row's time from its details, and keeps save refused
 * while the end time is not after the start.
 */
package cn.velsanix.planner

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.velsanix.planner.core.Candidate
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val fresh = fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val planner get() = rule.activity.planner
    private val tomorrow = LocalDate.now().plusDays(1)

    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun row() = planner.rows.single { it.value.title == "交周报" }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /** Opens the input page from Today and writes a timed entry by hand up to the editor's save. */
    private fun write(title: String, start: String, end: String) {
        until { planner.ready }
        rule.onNodeWithText("记一件事…").performClick()
        click("手动记一条")
        until { planner.page == Page.EDIT }
        rule.onNodeWithText("标题").performScrollTo().performTextInput(title)
        type("日期（YYYY-MM-DD）", tomorrow.toString())
        type("开始（HH:mm）", start)
        type("结束（HH:mm）", end)
        rule.waitForIdle()
    }

    /** Saves the written entry through the review page and returns to Today. */
    private fun confirm() {
        scrollClick("完成编辑")
        until { planner.page == Page.REVIEW }
        click("确认保存 1 条")
        until { planner.page == Page.RESULT && !planner.busy }
        click("完成")
        until { planner.page == Page.TODAY }
    }

    @Test fun writtenByHandAppearsOnTodayForItsDate() {
        write("和王老师开会", "15:00", "16:00")
        // The header's settings shortcut keeps what was written.
        rule.onNodeWithContentDescription("账号与设置").performClick()
        until { planner.page == Page.SETTINGS }
        rule.onNodeWithContentDescription("返回").performClick()
        until { planner.page == Page.EDIT }
        confirm()
        rule.onAllNodesWithContentDescription("后一天")[0].performClick()
        until { planner.date == tomorrow }
        rule.onNodeWithText("和王老师开会").assertExists()
    }

    @Test fun revisedTimeShowsInDetails() {
        write("交周报", "09:00", "10:00")
        confirm()
        planner.detail(row())
        until { planner.page == Page.DETAILS }
        scrollClick("编辑事项")
        until { planner.page == Page.EDIT }
        type("开始（HH:mm）", "14:00")
        type("结束（HH:mm）", "15:30")
        scrollClick("保存修改")
        until { planner.page == Page.RESULT && !planner.busy }
        assertEquals("14:00", row().value.start)
        planner.detail(row())
        until { planner.page == Page.DETAILS }
        rule.onNodeWithText("$tomorrow 14:00–15:30").assertExists()
    }

    @Test fun dateAndStartGivenByHandDropThePickNotesAskingForThem() {
        until { planner.ready }
        rule.onNodeWithText("记一件事…").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("周日带孩子去游泳\n修理自行车")
        click("整理")
        until { planner.page == Page.REVIEW && !planner.parsing }
        rule.onNodeWithContentDescription("编辑修理自行车").performScrollTo().performClick()
        until { planner.page == Page.EDIT }
        type("日期（YYYY-MM-DD）", tomorrow.toString())
        // A date alone settles only 日期待定.
        assertEquals(listOf("未能识别时间表达，请对照原文填写", "缺少具体时间"), planner.edit!!.value.uncertainties)
        type("开始（HH:mm）", "16:20")
        scrollClick("完成编辑")
        until { planner.page == Page.REVIEW }
        assertEquals(emptyList<String>(), planner.batch.picks.single { it.value.title == "修理自行车" }.value.uncertainties)
    }

    @Test fun allDaySettlesTheTimeNotesAndOtherNotesStay() {
        until { planner.ready }
        planner.editor(Pick(Candidate(title = "体检", uncertainties = listOf("疑似重复", "缺少具体时间", "日期待定，请补充日期"))))
        until { planner.page == Page.EDIT }
        scrollClick("全天")
        // Without a valid date nothing is settled yet.
        assertEquals(3, planner.edit!!.value.uncertainties.size)
        type("日期（YYYY-MM-DD）", tomorrow.toString())
        assertEquals(listOf("疑似重复"), planner.edit!!.value.uncertainties)
    }

    @Test fun endBeforeStartKeepsSaveRefused() {
        write("夜班", "22:00", "06:00")
        rule.onNodeWithText("结束应晚于开始，跨夜请填写结束日期").assertExists()
        rule.onNodeWithText("完成编辑").performScrollTo().assertIsNotEnabled()
        // An end date on the next day makes it an overnight entry, which may be saved.
        type("结束日期（跨夜时填写）", tomorrow.plusDays(1).toString())
        rule.onNodeWithText("结束应晚于开始，跨夜请填写结束日期").assertDoesNotExist()
        rule.onNodeWithText("完成编辑").performScrollTo().assertIsEnabled()
    }
}
