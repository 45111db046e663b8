/*
 * Drives 整理 as a user would: types a two-line draft and parses it into picks, reviews them
 * (select, remove, merge, link a change notice to a saved row), confirms the selection into the
 * ledger and reads the receipt, and checks the refusals and the draft that confirm leaves behind.
 */
package cn.velsanix.planner

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewModelScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.velsanix.planner.core.Candidate
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private val fresh = fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val planner get() = rule.activity.planner

    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Scrolls the page's list to the node, as a user would, and returns it. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return rule.onNode(matcher)
    }

    /** Runs a store call off the main thread, as Room wants. */
    private fun <T> off(block: () -> T): T =
        Executors.newSingleThreadExecutor().run { submit<T> { block() }.get().also { shutdown() } }

    /** Types the draft on the input page; with tap, presses 整理 and waits for the review page. */
    private fun draft(text: String, tap: Boolean = true) {
        until { planner.ready && !planner.busy }
        planner.configure(Prefs())
        until { planner.prefs == Prefs() }
        rule.onNodeWithText("记一件事…").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        until { planner.batch.input == text }
        if (!tap) return
        rule.onNodeWithText("整理").performClick()
        until { planner.page == Page.REVIEW && !planner.parsing }
    }

    private fun titles() = planner.batch.picks.map { it.value.title }

    @Test fun draftIsParsedIntoPicks() {
        draft("买菜\n交房租")
        assertEquals(listOf("买菜", "交房租"), titles())
        // Undated clauses stay selected, kept in the app, with the text as evidence.
        assertEquals(listOf("买菜", "交房租"), planner.batch.picks.filter { it.checked && !it.calendar }.map { it.value.evidence })
        assertTrue(planner.batch.message.startsWith("使用本机整理"))
        assertEquals(2, rule.onAllNodesWithText("整理出 2 件事").fetchSemanticsNodes().size)
        rule.onNodeWithText("写入系统日历 0 条 · 仅存应用 2 条 · 未选 0 条").assertExists()
    }

    @Test fun aParseSupersededByCancelPublishesNothing() {
        draft("买菜", tap = false)
        fun parse(stamp: Int) = planner.viewModelScope.launch {
            with(PlannerParseJob(stamp, planner, "买菜", null, Prefs(), ZonedDateTime.now(), emptyList())) { run() }
        }
        // Edits and leaving the page cancel, which moves the generation past a running parse.
        val stamp = planner.generation
        planner.cancel()
        val stale = parse(stamp)
        until { stale.isCompleted }
        assertEquals(Page.INPUT to emptyList<Pick>(), planner.page to planner.batch.picks)
        parse(planner.generation)
        until { planner.page == Page.REVIEW }
        assertEquals(listOf("买菜"), titles())
    }

    @Test fun reviewSelectsRemovesAndMerges() {
        draft("买菜\n交房租\n取快递")
        rule.onNodeWithContentDescription("本次选入，买菜").performClick()
        until { !planner.batch.picks[0].checked }
        rule.onNodeWithText("写入系统日历 0 条 · 仅存应用 2 条 · 未选 1 条").assertExists()
        rule.onNodeWithText("本次未选，保留草稿").assertExists()
        // The unchecked row's 原文与操作 opens its evidence and actions.
        find(hasText("原文与操作")).performClick()
        find(hasText("原文第 1 字起  买菜")).assertExists()
        find(hasText("移出本次")).performClick()
        until { titles() == listOf("交房租", "取快递") }
        find(hasContentDescription("展开原文与操作，交房租")).performClick()
        find(hasText("合并下一条")).performClick()
        until { planner.page == Page.EDIT }
        assertEquals("交房租 · 取快递", planner.edit!!.value.title)
        planner.finishEdit(planner.edit!!)
        until { planner.page == Page.REVIEW }
        assertEquals(listOf("交房租 · 取快递"), titles())
    }

    @Test fun datedPicksTakeDurationDestinationAndDate() {
        until { planner.ready && !planner.busy }
        planner.configure(Prefs())
        until { planner.prefs == Prefs() }
        val day = LocalDate.now().plusDays(3).toString()
        listOf(Candidate(title = "复诊", kind = "event", date = day, start = "10:00"),
            Candidate(title = "面试", kind = "event", start = "09:00", end = "10:00", dateOptions = listOf(day))).forEach {
            planner.editor()
            planner.finishEdit(Pick(it))
            until { planner.page == Page.REVIEW }
        }
        find(hasText("接受预计 30 分钟，可修改")).performClick()
        until { planner.batch.picks[0].value.end == "10:30" }
        // The accepted interval may go to the calendar; tapping the destination keeps it in the app.
        find(hasText("系统日历")).performClick()
        until { !planner.batch.picks[0].calendar }
        find(hasText(day)).performClick()
        until { planner.batch.picks[1].value.date == day }
        assertEquals(listOf(false, true), planner.batch.picks.map { it.calendar })
        find(hasText("写入系统日历 1 条 · 仅存应用 1 条 · 未选 0 条")).assertExists()
    }

    @Test fun changeNoticeIsLinkedToASavedRow() {
        draft("交房租")
        rule.onNodeWithText("确认保存 1 条").performClick()
        until { planner.page == Page.RESULT && !planner.busy }
        val saved = planner.rows.single()
        // A reschedule notice, as the cloud extractor reports one.
        planner.editor()
        planner.finishEdit(Pick(Candidate(title = "房租", intent = "reschedule", evidence = "房租改到周五交")))
        until { planner.page == Page.REVIEW }
        find(hasText("关联")).performClick()
        until { planner.page == Page.LINK }
        rule.onNodeWithText("房租改到周五交").assertExists()
        find(hasText("交房租")).performClick()
        until { planner.page == Page.EDIT }
        assertEquals(saved, planner.current)
        assertEquals("交房租" to "create", planner.edit!!.value.title to planner.edit!!.value.intent)
    }

    @Test fun confirmStoresTheSelectionAndShowsTheReceipt() {
        draft("买菜\n交房租")
        find(hasContentDescription("本次选入，交房租")).performClick()
        until { !planner.batch.picks[1].checked }
        val seen = planner.batch
        rule.onNodeWithText("确认保存 1 条").performClick()
        until { planner.page == Page.RESULT && !planner.busy }
        rule.onNodeWithText("已存本机 1 条 · 已写日历 0 条").assertExists()
        find(hasText("仅存应用 · 这次不提醒")).assertExists()
        assertEquals(listOf("买菜" to Status.LOCAL), planner.rows.map { it.value.title to it.state })
        // The unselected pick stays as the draft.
        assertEquals(listOf("交房租"), titles())
        find(hasText("另有 1 条草稿，继续核对")).assertExists()
        // The batch shown before no longer matches: a second confirm is refused and adds nothing.
        planner.page = Page.REVIEW
        planner.confirm(seen, planner.prefs)
        assertEquals("预览已变化，请重新确认", planner.error)
        planner.page = Page.RESULT
        rule.onNodeWithText("完成").performClick()
        until { planner.page == Page.TODAY }
        assertEquals(1, planner.rows.size)
    }

    @Test fun confirmWithNothingSelectedIsRefused() {
        draft("买菜")
        rule.onNodeWithContentDescription("本次选入，买菜").performClick()
        until { !planner.batch.picks[0].checked }
        rule.onNodeWithText("确认保存 0 条").performClick()
        until { planner.error.isNotEmpty() }
        assertEquals("尚未选择事项", planner.error)
        assertEquals(Page.REVIEW, planner.page)
        assertEquals(emptyList<Item>(), planner.rows)
    }

    @Test fun keepPendingKeepsUnsentPicksAndNewText() {
        until { planner.ready && !planner.busy }
        val planner = planner
        val store = planner.app.store
        val sent = Pick(Candidate(title = "买菜", sourceOffset = 0))
        val left = Pick(Candidate(title = "交房租", sourceOffset = 3))
        val kept = off { planner.keepPending(GUEST, Batch(input = "取快递", picks = listOf(sent, left), caret = 9, newInput = true), setOf(sent.id)) }
        assertEquals(listOf(left.copy(value = left.value.copy(sourceOffset = -1))), kept.picks)
        assertEquals(Triple("取快递", 3, true), Triple(kept.input, kept.caret, kept.newInput))
        assertEquals(kept, json.fromJson(off { store.draft(GUEST) }, Batch::class.java))
        // Text that produced the stored picks goes with them; nothing left discards the draft.
        val none = off { planner.keepPending(GUEST, Batch(input = "买菜", picks = listOf(sent)), setOf(sent.id)) }
        assertEquals("" to emptyList<Pick>(), none.input to none.picks)
        assertNull(off { store.draft(GUEST) })
    }
}
