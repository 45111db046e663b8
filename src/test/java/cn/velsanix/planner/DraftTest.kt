/*
 * Drives the draft as a user would: typing on the input page, pasting from the clipboard,
 * sharing text into the app, clearing it from settings or the page, and finding it again after
 * the app starts anew over the same files.
 */
package cn.velsanix.planner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The empty rule starts no activity; launch does, so each test chooses its own starting intent.
 */
@RunWith(RobolectricTestRunner::class)
class DraftTest {
    private val app = ApplicationProvider.getApplicationContext<ShishiApp>()
    private val fresh = fresh()
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Nullable so close() works even if a test never launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set from the onActivity callback; after a relaunch it points at the new activity.
     */
    private lateinit var activity: MainActivity
    private val planner get() = activity.planner
    /**
     * Fails if the page shows no editable field, or more than one.
     */
    private val field get() = rule.onNode(hasSetTextAction())

    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * The intent another app's share sheet sends: ACTION_SEND of plain text in EXTRA_TEXT.
     */
    private fun share(text: String) = Intent(app, MainActivity::class.java)
        .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /** Starts the app as the launcher or a share would, and waits until its space is loaded. */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        until { planner.ready }
    }

    /**
     * Closing destroys the activity, so the next test starts without a leftover one.
     */
    @After fun close() { scenario?.close() }

    /**
     * Null clears the clipboard so paste finds no text.
     */
    private fun clip(text: String?) = app.getSystemService(ClipboardManager::class.java).run {
        if (text == null) clearPrimaryClip() else setPrimaryClip(ClipData.newPlainText("", text))
    }

    /** The guest space's draft row as the Journal holds it, read off the main thread as the app does. */
    private fun stored(): String? {
        var row: String? = null
        // The store is read on a worker thread; join waits for it and makes its write to row
        // visible here.
        thread { row = app.store.draft("guest") }.join()
        return row
    }

    @Test fun typedDraftSurvivesRestart() {
        launch()
        rule.onNodeWithText("记一件事…").performClick()
        field.performTextInput("明天下午三点开会")
        // Waiting for the stored row as well ensures the draft reached the store before the close;
        // otherwise the relaunch could find nothing.
        until { planner.batch.input == "明天下午三点开会" && stored()?.contains("明天下午三点开会") == true }
        scenario!!.close()
        launch()
        // Today's entry shows a different label once a draft exists.
        rule.onNodeWithText("继续记录…").performClick()
        field.assert(hasText("明天下午三点开会"))
        // The expected value keeps the restored text and adds the typed text after it.
        field.performTextInput("，带电脑")
        until { planner.batch.input == "明天下午三点开会，带电脑" }
    }

    @Test fun pasteFromDockAndPage() {
        launch()
        clip("买牛奶")
        // Pasting from Today opens the input page with the clipboard text.
        rule.onNodeWithText("粘贴").performClick()
        until { planner.page == Page.INPUT && planner.batch.input == "买牛奶" }
        clip("取快递")
        rule.onNodeWithText("粘贴").performClick()
        // A second paste goes on a new line: "买牛奶" then "取快递" gives "买牛奶\n取快递".
        until { planner.batch.input == "买牛奶\n取快递" }
        field.assert(hasText("买牛奶\n取快递"))
    }

    @Test fun pasteReplacesSelectionAndRefusesRepeatOrEmpty() {
        launch()
        clip("买牛奶")
        rule.onNodeWithText("粘贴").performClick()
        until { planner.batch.input == "买牛奶" }
        rule.onNodeWithText("粘贴").performClick()
        // The same clipboard text again is refused with a notice, and the input stays "买牛奶".
        rule.onNodeWithText("刚刚已插入相同文字").assertExists()
        // Selecting the first character lets the next paste replace it: "买牛奶" with 0..1 replaced
        // by "喝" gives "喝牛奶".
        field.performTextInputSelection(TextRange(0, 1))
        clip("喝")
        rule.onNodeWithText("粘贴").performClick()
        until { planner.batch.input == "喝牛奶" }
        clip(null)
        rule.onNodeWithText("粘贴").performClick()
        rule.onNodeWithText("没有可用的文字").assertExists()
        // An empty clipboard leaves the input unchanged.
        assertEquals("喝牛奶", planner.batch.input)
    }

    @Test fun sharedTextIsAppendedOnConfirm() {
        // Shared text is trimmed: "  周五交报告 \n" becomes "周五交报告". Nothing is added until the user
        // confirms the prompt.
        launch(share("  周五交报告 \n"))
        rule.onNodeWithText("将分享的文字加入草稿？").assertExists()
        rule.onNodeWithText("追加文字").performClick()
        until { planner.page == Page.INPUT && planner.batch.input == "周五交报告" }
        // A share arriving while the app is open goes under the draft's last line.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, share("买牛奶"))
        rule.onNodeWithText("追加文字").performClick()
        until { planner.batch.input == "周五交报告\n买牛奶" }
    }

    @Test fun blankOrOverlongShareIsRefused() {
        launch(share("   "))
        rule.onNodeWithText("分享的文字为空、格式不对或超过 32000 字，请分段粘贴").assertExists()
        rule.onNodeWithText("将分享的文字加入草稿？").assertDoesNotExist()
        rule.onNodeWithText("知道了").performClick()
        // 32,001 characters, one past the limit the message names.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, share("长".repeat(32_001)))
        rule.onNodeWithText("分享的文字为空、格式不对或超过 32000 字，请分段粘贴").assertExists()
        // Neither refused share reached the draft.
        assertEquals("", planner.batch.input)
    }

    @Test fun clearFromSettingsAndFromThePage() {
        launch()
        clip("买牛奶")
        rule.onNodeWithText("粘贴").performClick()
        until { planner.batch.input == "买牛奶" }
        rule.onNodeWithContentDescription("返回").performClick()
        // Going back keeps the draft, so Today offers to continue it.
        until { planner.page == Page.TODAY }
        rule.onNodeWithText("继续记录…").assertExists()
        rule.onNodeWithContentDescription("账号与设置").performClick()
        rule.onNodeWithText("清理草稿").performScrollTo().performClick()
        // Clearing from settings asks for confirmation first.
        rule.onNodeWithText("清理").performClick()
        until { !planner.draft }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("记一件事…").assertExists()
        // The input page's own 清空 asks first, then empties the draft it holds.
        clip("取快递")
        rule.onNodeWithText("粘贴").performClick()
        until { planner.batch.input == "取快递" }
        rule.onNodeWithText("清空").performClick()
        // After the first click two nodes read 清空; the last one is expected to be the
        // confirmation's button.
        rule.onAllNodesWithText("清空").onLast().performClick()
        // Waits for the stored row too, so the clear is known to have reached the store.
        until { !planner.draft && stored()?.contains("取快递") == false }
    }

    @Test fun pageStartsParseAndManualEntry() {
        launch()
        rule.onNodeWithText("记一件事…").performClick()
        // Parsing is disabled while the input is empty.
        rule.onNodeWithText("整理").assertIsNotEnabled()
        rule.onNodeWithText("手动记一条").performClick()
        until { planner.page == Page.EDIT }
        rule.onNodeWithContentDescription("返回").performClick()
        until { planner.page == Page.INPUT }
        field.performTextInput("明天下午三点开会")
        rule.onNodeWithText("整理").performClick()
        until { planner.page == Page.REVIEW && planner.batch.picks.isNotEmpty() }
    }
}
