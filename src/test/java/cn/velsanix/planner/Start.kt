/*
 * Starts the app under Robolectric, which hosts it here: launches MainActivity as the launcher
 * would, lets it settle and prints what the screen shows, then the settings page with the
 * stand-in calendar provider's calendar. Run by README's start command. When
 * BuildConfig.API_URL points at this machine (-Dapi.url=https://127.0.0.1:8443), the sign-in
 * stand-in answers there for the run and prints the codes it mails.
 */
package cn.velsanix.planner

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import cn.velsanix.planner.stubs.SignInStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import kotlin.system.exitProcess

// The JDK's own TLS talks to the stand-in; Conscrypt as first provider breaks its EC set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class Start {
    private val calendar = cn.velsanix.planner.stubs.CalendarStandIn.install()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitUntil(10_000) { rule.activity.planner.ready }
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        // Then settings, once calendar access is granted as the permission dialog would, listing
        // the stand-in provider's calendar.
        val planner = rule.activity.planner
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        planner.updateAccess()
        planner.go(Page.SETTINGS)
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); planner.targets.isNotEmpty() }
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val service = SignInStandIn.startFor(BuildConfig.API_URL)
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            service?.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
