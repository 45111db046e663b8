/*
 * Drives voice input as a user would: the mic in the dock or on the input page opens the voice
 * dialog, which asks for the microphone or starts recognition; the framework's recognizer shadow
 * then delivers results or an error, which must reach the draft or the error banner.
 */
package cn.velsanix.planner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Each test gets a new MainActivity from the rule. Tests that must get past the mic dialog grant
 * RECORD_AUDIO first through microphone(). The permission test leaves it ungranted so that the
 * dialog asks.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val fresh = fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val planner get() = rule.activity.planner
    /**
     * Looks up the shadow of the most recently created recognizer on every read, so a test that
     * needs an earlier instance must keep it in a val.
     */
    private val recognizer get() = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Idles the main looper inside each poll, so posted recognizer callbacks and state updates run
     * before the condition is read; fails after 10 000 ms.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun microphone() {
        // With the permission already held, the dialog offers its start button instead of the
        // 允许使用麦克风 step.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        until { planner.ready }
    }

    /** Taps the mic and the dialog's start button, then waits until the recognizer listens. */
    private fun listen(start: String = "同意联网并开始") {
        rule.onNodeWithContentDescription("语音输入").performClick()
        // The default label is the networked start button; callers pass 开始端侧识别 when on-device
        // recognition is available.
        rule.onNodeWithText(start).performClick()
        until { rule.activity.speech.listening }
    }

    /**
     * Builds the results bundle a recognizer delivers, with a single candidate under
     * RESULTS_RECOGNITION.
     */
    private fun said(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test fun spokenTextsGoIntoTheDraft() {
        microphone()
        listen()
        assertEquals(Page.INPUT, planner.page)
        rule.onNodeWithText("正在听，说完后文字会插入草稿").assertExists()
        assertEquals("zh-CN", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The wait needs both conditions: listening must end and the spoken text must be the whole
        // draft.
        recognizer.triggerOnResults(said("明天下午三点开会"))
        until { !rule.activity.speech.listening && planner.batch.input == "明天下午三点开会" }
        // The second round starts from the input page's own mic and lands on a new line.
        listen()
        recognizer.triggerOnResults(said("周五交报告"))
        until { planner.batch.input == "明天下午三点开会\n周五交报告" }
    }

    @Test fun onDeviceRecognizerErrorShowsItsMessage() {
        // Must be set before the dialog opens, so that it offers the on-device button and the
        // intent carries EXTRA_PREFER_OFFLINE.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        microphone()
        listen("开始端侧识别")
        assertTrue(recognizer.lastRecognizerIntent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
        // ERROR_NO_MATCH must end listening, show its message and leave the draft empty.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        until { !rule.activity.speech.listening }
        rule.onNodeWithText("没有听清，请再说一次").assertExists()
        assertEquals("", planner.batch.input)
    }

    @Test fun microphoneIsRequestedThenTheDialogReturns() {
        until { planner.ready }
        rule.onNodeWithContentDescription("语音输入").performClick()
        rule.onNodeWithText("允许使用麦克风").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        // The dialog must ask for RECORD_AUDIO alone.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Grants in the shadow first, so later permission checks agree with the GRANTED result
        // delivered next; listen() then proves the dialog offers its start button.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        listen()
    }

    @Test fun listeningHoldsSharesAndLeavingStopsIt() {
        microphone()
        listen()
        // Kept here because the recognizer getter always reads the latest shadow.
        val heard = recognizer
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "周五交报告")
        // A share arriving while listening must be held back with a notice, leaving the draft
        // untouched.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, share)
        rule.onNodeWithText("请完成当前操作后再分享，原有内容保持不变。").assertExists()
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithContentDescription("返回").performClick()
        // Leaving the input page through 返回 must stop listening and destroy the recognizer that
        // was listening.
        until { planner.page == Page.TODAY && !rule.activity.speech.listening }
        assertTrue(heard.isDestroyed)
        assertEquals("", planner.batch.input)
    }
}
