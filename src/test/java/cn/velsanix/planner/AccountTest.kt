/*
 * Drives the account page and cloud parsing against the sign-in stand-in (stubs/SignInStandIn) as
 * a user would: registers and verifies with the code the stand-in "mailed", logs in and out of
 * two accounts, each with its own local space, moves guest rows, deletes an account, resets a
 * password, refreshes an expired session on resume, shows BusyTask's messages when the service
 * fails, and parses through Remote.extract with consent. Needs a build whose API_URL points at
 * the stand-in: mvn -B test -Dapi.url=https://127.0.0.1:8443 (skipped otherwise).
 */
package cn.velsanix.planner

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import cn.velsanix.planner.core.Candidate
import cn.velsanix.planner.stubs.SignInStandIn
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

// The JDK's own TLS talks to the stand-in; Conscrypt as first provider breaks its EC set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    // Started before the rule launches the activity, so the app's first request finds it.
    private val service = SignInStandIn.startFor(BuildConfig.API_URL)
    private val reset = fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val planner get() = rule.activity.planner
    private val day = LocalDate.now().plusDays(3).toString()

    @Before fun configured() = assumeTrue("build with -Dapi.url=https://127.0.0.1:8443", service != null)
    @After fun stop() { service?.stop() }

    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun idle() = until { planner.ready && !planner.busy }

    /** Taps a button by its text; the action is the button's own, wherever the small screen has it. */
    private fun tap(text: String) = rule.onNodeWithText(text).assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)

    /** Opens 账号管理 from settings. */
    private fun accountPage() {
        idle()
        planner.go(Page.SETTINGS)
        tap("账号管理")
        until { planner.page == Page.ACCOUNT }
    }

    /** Picks a step on the account page, fills what it asks and confirms it. */
    private fun step(name: String, email: String, password: String? = null, code: String? = null) {
        if (planner.page != Page.ACCOUNT) accountPage()
        tap(name)
        rule.onNodeWithText("邮箱").performTextReplacement(email)
        code?.let { rule.onNodeWithText("邮箱验证码").performTextReplacement(it) }
        password?.let { rule.onNodeWithText(if (name == "重设密码") "新密码（至少 8 位）" else "密码（至少 8 位）").performTextReplacement(it) }
        tap("确认$name")
        idle()
    }

    /** Registers and verifies an account through the page, which leaves it logged in. */
    private fun signUp(email: String, password: String) {
        step("注册", email, password)
        step("验证邮箱", email, code = service!!.code(email))
        assertEquals(email, planner.session?.email)
    }

    /** Confirms the logout or delete dialog of the signed-in account page. */
    private fun leave(button: String, confirm: String) {
        if (planner.page != Page.ACCOUNT) accountPage()
        tap(button)
        tap(confirm)
        idle()
    }

    /** Saves one row in the current space through the editor and the review page. */
    private fun row(title: String) {
        idle()
        planner.editor()
        planner.finishEdit(Pick(Candidate(title = title, kind = "event", date = day, start = "10:00", end = "11:00")))
        until { planner.page == Page.REVIEW }
        planner.confirm(planner.batch, planner.prefs)
        until { planner.page == Page.RESULT && !planner.busy }
    }

    /** Runs a store or settings read off the main thread, as Room and DataStore want. */
    private fun <T> background(block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.IO).launch { result = runCatching { block() } }
        until { result != null }
        return result!!.getOrThrow()
    }

    @Test fun registerVerifiesWithTheMailedCode() {
        step("注册", "lin@example.cn", "first-pass")
        assertEquals("请求已受理，请查看邮箱中的验证码", planner.feedback)
        assertNull(planner.session)
        val code = service!!.code("lin@example.cn")!!
        step("验证邮箱", "lin@example.cn", code = if (code == "000000") "111111" else "000000")
        assertEquals("请检查邮箱、密码和验证码", planner.error)
        step("验证邮箱", "lin@example.cn", code = code)
        assertEquals("lin@example.cn", planner.session?.email)
        assertEquals("已登录，本机数据独立保存", planner.feedback)
    }

    @Test fun loginSwitchesToTheAccountsOwnSpace() {
        signUp("lin@example.cn", "first-pass")
        leave("退出登录", "确认退出")
        signUp("wang@example.cn", "second-pass")
        leave("退出登录", "确认退出")
        // The guest's draft and settings.
        planner.input("买牛奶", 3)
        planner.configure(planner.prefs.copy(theme = 2))
        idle()
        step("登录", "lin@example.cn", "first-pass")
        assertEquals("lin@example.cn", planner.session?.email)
        assertEquals("", planner.batch.input)
        assertEquals(0, planner.prefs.theme)
        row("和王老师开会")
        planner.input("交电费", 3)
        planner.configure(planner.prefs.copy(theme = 1))
        leave("退出登录", "确认退出")
        assertEquals("买牛奶", planner.batch.input)
        assertEquals(2, planner.prefs.theme)
        assertEquals(emptyList<Item>(), planner.rows)
        step("登录", "wang@example.cn", "first-pass")
        assertEquals("身份校验失败，请核对登录信息或重新登录", planner.error)
        assertNull(planner.session)
        step("登录", "wang@example.cn", "second-pass")
        assertEquals("wang@example.cn", planner.session?.email)
        assertEquals(emptyList<Item>(), planner.rows)
        assertEquals("", planner.batch.input)
        leave("退出登录", "确认退出")
        step("登录", "lin@example.cn", "first-pass")
        assertEquals(listOf("和王老师开会"), planner.rows.map { it.value.title })
        assertEquals("交电费", planner.batch.input)
        assertEquals(1, planner.prefs.theme)
    }

    @Test fun guestRowsMoveIntoTheAccountOnConfirm() {
        signUp("lin@example.cn", "first-pass")
        leave("退出登录", "确认退出")
        row("访客记的事")
        step("登录", "lin@example.cn", "first-pass")
        assertEquals(1, planner.guestCount)
        rule.onNodeWithText("转入访客事项？").assertExists()
        tap("确认转入")
        idle()
        assertEquals(0, planner.guestCount)
        assertEquals("已转入当前账号的本机空间", planner.feedback)
        assertEquals(listOf("访客记的事" to planner.session!!.userId), planner.rows.map { it.value.title to it.owner })
    }

    @Test fun logoutReturnsToTheGuestSpace() {
        signUp("lin@example.cn", "first-pass")
        leave("退出登录", "确认退出")
        assertNull(planner.session)
        assertEquals("guest", planner.owner)
        assertEquals("已在本机退出", planner.feedback)
        assertEquals("auth/logout", service!!.requests.last())
        assertNull(planner.app.vault.read())
    }

    @Test fun deleteRemovesTheAccountAndItsLocalSpace() {
        signUp("lin@example.cn", "first-pass")
        val user = planner.session!!.userId
        row("和王老师开会")
        planner.configure(planner.prefs.copy(theme = 1))
        idle()
        leave("注销账号", "确认注销")
        assertEquals("已注销并清除本机账号空间", planner.feedback)
        assertNull(planner.session)
        val app = planner.app
        assertEquals(0, background { app.store.all(user).size })
        assertEquals(Prefs(), background { Settings(app).load(user) })
        step("登录", "lin@example.cn", "first-pass")
        assertEquals("身份校验失败，请核对登录信息或重新登录", planner.error)
    }

    @Test fun recoverAndResetThePassword() {
        signUp("lin@example.cn", "first-pass")
        leave("退出登录", "确认退出")
        step("找回密码", "lin@example.cn")
        assertEquals("请求已受理，请查看邮箱中的验证码", planner.feedback)
        val code = service!!.code("lin@example.cn")!!
        step("重设密码", "lin@example.cn", "new-password", code = if (code == "000000") "111111" else "000000")
        assertEquals("请检查邮箱、密码和验证码", planner.error)
        step("重设密码", "lin@example.cn", "new-password", code = code)
        assertEquals("密码已更新，请重新登录", planner.feedback)
        step("登录", "lin@example.cn", "first-pass")
        assertEquals("身份校验失败，请核对登录信息或重新登录", planner.error)
        step("登录", "lin@example.cn", "new-password")
        assertEquals("lin@example.cn", planner.session?.email)
    }

    @Test fun expiredSessionRefreshesOnResume() {
        signUp("lin@example.cn", "first-pass")
        val old = planner.session!!
        planner.session = old.copy(expiresAt = 0)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        until { planner.ready && !planner.busy && planner.session?.valid() == true }
        assertEquals(old.userId, planner.session!!.userId)
        assertNotEquals(old.accessToken, planner.session!!.accessToken)
        assertTrue("auth/refresh" in service!!.requests)
        // A refresh the service refuses ends in the guest space.
        planner.session = planner.session!!.copy(expiresAt = 0, refreshToken = "spent")
        planner.resume()
        idle()
        assertNull(planner.session)
        assertEquals("会话已过期，请重新登录", planner.error)
    }

    @Test fun serviceFailuresShowTheirMessages() {
        signUp("lin@example.cn", "first-pass")
        leave("退出登录", "确认退出")
        service!!.failWith = 503
        step("登录", "lin@example.cn", "first-pass")
        assertEquals("服务未配置或暂不可用，请稍后再试", planner.error)
        service.failWith = 429
        step("登录", "lin@example.cn", "first-pass")
        assertEquals("请求频繁，请稍后重试", planner.error)
        service.stop()
        step("登录", "lin@example.cn", "first-pass")
        assertEquals("未完成操作，请检查连接与权限后重试", planner.error)
        // The guest keeps every local feature.
        assertNull(planner.session)
        row("没有网也能记")
        assertEquals(listOf("没有网也能记"), planner.rows.map { it.value.title })
    }

    /** Turns cloud parsing on in settings through its consent dialog. */
    private fun consent() {
        idle()
        planner.go(Page.SETTINGS)
        tap("开启云端解析")
        rule.onNodeWithText("允许发送待整理文字？").assertExists()
        tap("同意并开启")
        until { planner.prefs.cloud }
    }

    /** Types the text on the input page and taps 整理. */
    private fun parse(text: String) {
        planner.go(Page.INPUT)
        until { planner.page == Page.INPUT }
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        tap("整理")
        until { planner.page == Page.REVIEW && !planner.parsing }
    }

    @Test fun cloudParsingAsksConsentAndGoesThroughExtract() {
        consent()
        val before = service!!.requests.size
        parse("周五 9点开会\n买牛奶")
        assertEquals(listOf("auth/guest", "extract"), service.requests.drop(before))
        assertTrue(planner.batch.message, planner.batch.message.startsWith("云端返回 · 本机校验"))
        assertEquals(listOf("周五 9点开会", "买牛奶"), planner.batch.picks.map { it.value.title })
        assertEquals(listOf(LocalDate.now().toString()), planner.batch.picks.map { it.value.date }.distinct())
        // Signed in, the session's token is used and no guest token is fetched.
        signUp("lin@example.cn", "first-pass")
        consent()
        val signedIn = service.requests.size
        parse("交电费")
        assertEquals(listOf("extract"), service.requests.drop(signedIn))
        assertTrue(planner.batch.message.startsWith("云端返回 · 本机校验"))
    }

    @Test fun cloudFallsBackToLocalWhenTheServiceStops() {
        consent()
        service!!.stop()
        parse("买牛奶")
        assertTrue(planner.batch.message, planner.batch.message.startsWith("云端暂不可用，使用本机整理"))
        assertEquals(listOf("买牛奶"), planner.batch.picks.map { it.value.evidence })
    }
}
