/*
 * Drives 账号与设置 as a user would: changes the save location, the default reminder and the theme,
 * keeps a row and a draft, and reads them all back in a new activity with a new Planner over the
 * same files (a restart), per space; checks that the theme changes the colour scheme and the system
 * bar icons, that the permission dialog reports a refusal and then sends the user to app settings,
 * that a grant updates the permission line, and that a version 1 database opens through upgrade.
 */
package cn.velsanix.planner

import android.Manifest
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.provider.Settings as SystemSettings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.view.WindowInsetsControllerCompat
import androidx.room.Room
import cn.velsanix.planner.core.Candidate
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val fresh = fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val planner get() = rule.activity.planner
    private val app get() = planner.app

    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Runs a store or settings read off the main thread, as Room and DataStore want. */
    private fun <T> off(block: suspend () -> T): T =
        Executors.newSingleThreadExecutor().run { submit<T> { runBlocking { block() } }.get().also { shutdown() } }

    /** Opens 账号与设置 from default settings. */
    private fun settings() {
        until { planner.ready && !planner.busy }
        planner.configure(Prefs())
        until { saved() == Prefs() }
        planner.go(Page.TODAY)
        rule.onAllNodesWithContentDescription("账号与设置").onFirst().performClick()
        until { planner.page == Page.SETTINGS }
    }

    private fun tap(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /** Checks a new activity, and so a new Planner, over the same database, DataStore and vault. */
    private fun <T> restart(check: (MainActivity) -> T): T {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        until { controller.get().planner.ready && !controller.get().planner.busy }
        return check(controller.get()).also { controller.pause().stop().destroy() }
    }

    private fun lightBars(activity: MainActivity) =
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars

    private fun saved() = planner.settings.let { off { it.load("guest") } }
    private fun savedDraft() = app.store.let { off { it.draft("guest") } }?.let { json.fromJson(it, Batch::class.java).input }

    @Test fun eachSettingSurvivesARestartInItsSpace() {
        until { planner.ready && !planner.busy }
        planner.editor()
        planner.finishEdit(Pick(Candidate(title = "交房租")))
        until { planner.page == Page.REVIEW && !planner.busy }
        rule.onNodeWithText("确认保存 1 条").performClick()
        until { planner.page == Page.RESULT && !planner.busy }
        planner.back()
        rule.onNodeWithText("记一件事…").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("周五前交报告")
        until { savedDraft() == "周五前交报告" }
        settings()
        rule.onNodeWithText("${rule.activity.getString(R.string.app_name)}  0.3.0").performScrollTo()
        // With no service configured, cloud off and no session, neither section shows.
        if (!planner.remote.configured) listOf("云端解析", "账号管理").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        tap("仅存应用")
        tap("提前 15 分钟")
        tap("深色")
        val chosen = Prefs(calendar = false, reminder = 15, theme = 2)
        until { saved() == chosen }

        restart { next ->
            assertEquals(chosen, next.planner.prefs)
            assertEquals(listOf("交房租"), next.planner.rows.map { it.value.title })
            assertEquals("周五前交报告", next.planner.batch.input)
            until { !lightBars(next) }
        }
        // A signed-in space keeps its own settings: a saved session opens with the defaults.
        app.vault.save(Session("u1", "u1@example.cn", "a", "r", System.currentTimeMillis() / 1000 + 3600))
        restart { member ->
            assertEquals("u1" to Prefs(), member.planner.owner to member.planner.prefs)
            assertEquals(emptyList<Item>(), member.planner.rows)
        }
        app.vault.save(null)

        tap("清理草稿")
        rule.onNodeWithText("清理").performClick()
        until { savedDraft().isNullOrEmpty() }
        assertEquals("", restart { it.planner.batch.input })
    }

    /** The colour the given text is drawn in. */
    private fun ink(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text).performScrollTo().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.first().layoutInput.style.color
    }

    @Test fun themeChoiceChangesTheColourScheme() {
        settings()
        val hint = "仍需逐次确认。一个日历事件会在本应用保留一份关联。"
        // 跟随系统 follows Robolectric's day mode: the light scheme and dark bar icons.
        assertEquals(Color(0xFF58655F) to true, ink(hint) to lightBars(rule.activity))
        tap("深色")
        until { planner.prefs.theme == 2 }
        rule.waitForIdle()
        assertEquals(Color(0xFFADBDB5) to false, ink(hint) to lightBars(rule.activity))
        tap("浅色")
        until { planner.prefs.theme == 1 }
        rule.waitForIdle()
        assertEquals(Color(0xFF58655F) to true, ink(hint) to lightBars(rule.activity))
    }

    /** Answers the permission request the dialog launched, as the system would. */
    private fun answer(result: Int) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        until { !planner.busy }
    }

    @Test fun refusedPermissionShowsItsMessageThenSendsToAppSettings() {
        settings()
        tap("授权并选择日历")
        rule.onNodeWithText("继续").performClick()
        answer(PackageManager.PERMISSION_DENIED)
        rule.onNodeWithText("未获授权，可继续手动记录或仅存应用").assertExists()
        // The system no longer asks, so the dialog now offers the app's settings page instead.
        tap("授权并选择日历")
        rule.onNodeWithText("系统已停止询问此权限。可前往应用设置开启，或取消并继续手动记录、仅存应用。").assertExists()
        rule.onNodeWithText("前往设置").performClick()
        assertEquals(SystemSettings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test fun grantedPermissionUpdatesThePermissionLine() {
        settings()
        tap("允许本机提醒")
        rule.onNodeWithText("继续").performClick()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        answer(PackageManager.PERMISSION_GRANTED)
        until { planner.notifyAccess }
        rule.onNodeWithText("日历读写未授权 · 麦克风未授权 · 本机通知可用").performScrollTo()
        rule.onNodeWithText("允许本机提醒").assertDoesNotExist()
    }

    @Test fun versionOneDatabaseOpensThroughUpgrade() {
        val file = app.getDatabasePath("old.db").also { it.parentFile!!.mkdirs(); it.delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE items (id TEXT NOT NULL, owner TEXT NOT NULL, content TEXT NOT NULL, PRIMARY KEY(id))")
            it.execSQL("INSERT INTO items VALUES (?, ?, ?)", arrayOf("r1", "guest", json.toJson(Item("guest", "r1", "b1", Candidate(title = "旧事项"), 1))))
            it.version = 1
        }
        // Built as ShishiApp builds the app's own file.
        val journal = Room.databaseBuilder(app, DatabaseFile::class.java, "old.db").addMigrations(DatabaseFile.upgrade).build().journal()
        assertEquals(listOf("旧事项"), off { journal.all("guest").map { it.read().value.title } })
        off { journal.remove(journal.get("guest", "r1")!!); journal.cache(Draft("guest", "{}")) }
        assertEquals("{}" to false, off { journal.draft("guest") to journal.exists("r1") })
    }
}
