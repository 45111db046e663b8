/*
 * Drives local reminders as a user would: a timed pick with a 15-minute reminder confirmed from the
 * review page arms an alarm to AlarmReceiver, whose broadcast at the reminder time posts the row's
 * notification (opening MainActivity) and 20 minutes late posts none; marking the row done clears
 * both; a boot broadcast re-arms the rows still ahead; without notification permission nothing is
 * armed, and a reminder that passed before it could be armed leaves the row LOCAL_ALARM.
 * DeviceAlarms alone is instrumented, so its System.currentTimeMillis reads Robolectric's
 * SystemClock, which starts at the real now and is moved to the times the alarms fire at.
 */
package cn.velsanix.planner

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.velsanix.planner.core.Candidate
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(instrumentedPackages = ["cn.velsanix.planner.DeviceAlarms"])
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val fresh = fresh()
    private val now = Instant.now().toEpochMilli().also { SystemClock.setCurrentTimeMillis(it) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val planner get() = rule.activity.planner
    private val context get() = planner.app
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notices get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun allowNotifications() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** A pick on the whole minute this many minutes ahead, kept in the app with a 15-minute reminder. */
    private fun pick(title: String, minutesAhead: Long): Pick {
        val start = Instant.ofEpochMilli(now).plus(minutesAhead, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES).atZone(ZoneId.systemDefault())
        return Pick(Candidate(title = title, kind = "event", date = start.toLocalDate().toString(), start = "%02d:%02d".format(start.hour, start.minute)), minutes = 15)
    }

    /** Adds the pick and presses 确认保存 on the review page. */
    private fun confirm(p: Pick) {
        until { planner.ready && !planner.busy }
        planner.editor()
        planner.finishEdit(p)
        until { planner.page == Page.REVIEW && !planner.busy }
        rule.onNodeWithText("确认保存 1 条").performClick()
        until { !planner.busy }
    }

    private fun row(p: Pick) = planner.rows.single { it.id == p.id }
    /** The armed alarms of this pick's row (the alarm service may hold others from earlier tests). */
    private fun armed(p: Pick) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.dataString == "shishi://local/${p.id}" }
    private fun reminder(p: Pick) = p.value.reminderAt(15)!!

    @Test fun alarmAtTheReminderTimeShowsTheNotification() {
        allowNotifications()
        val p = pick("复诊", 60)
        confirm(p)
        assertEquals(Status.LOCAL to "", row(p).state to row(p).reason)
        val alarm = armed(p).single()
        val sent = shadowOf(alarm.operation).savedIntent
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, reminder(p), AlarmReceiver::class.java.name, "shishi://local/${p.id}"),
            listOf(alarm.type, alarm.triggerAtTime, sent.component?.className, sent.dataString))

        SystemClock.setCurrentTimeMillis(reminder(p))
        alarms.fireAlarm(alarm)
        until { notices.getNotification(p.id, 1) != null }
        val shown = notices.getNotification(p.id, 1)
        assertEquals("复诊" to row(p).value.displayTime(),
            shown.extras.getString(Notification.EXTRA_TITLE) to shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)

        // Marking the row done cancels its alarm and clears its notification.
        planner.done(row(p))
        until { !planner.busy && row(p).done }
        assertEquals(null to emptyList<Any>(), notices.getNotification(p.id, 1) to armed(p))
    }

    @Test fun lateAlarmShowsNothingAndBootReArmsTheRowsAhead() {
        allowNotifications()
        val early = pick("晨会", 60)
        val later = pick("交报告", 180)
        confirm(early)
        confirm(later)
        assertEquals(listOf(reminder(early), reminder(later)), (armed(early) + armed(later)).map { it.triggerAtTime })

        SystemClock.setCurrentTimeMillis(reminder(early) + 20 * 60_000)
        alarms.fireAlarm(armed(early).single())
        // A restart of the device drops every alarm; BOOT_COMPLETED re-arms what still lies ahead.
        alarms.scheduledAlarms.forEach { context.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        until { armed(later).isNotEmpty() }
        assertEquals(listOf(reminder(later)) to emptyList<Any>(), armed(later).map { it.triggerAtTime } to armed(early))
        // The receiver runs one broadcast at a time, so the late one has finished by now.
        assertNull(notices.getNotification(early.id, 1))
    }

    @Test fun withoutNotificationPermissionNothingIsArmed() {
        val p = pick("复诊", 60)
        confirm(p)
        assertEquals("请开启通知权限或关闭本机提醒", planner.error)
        rule.onNodeWithText("请开启通知权限或关闭本机提醒").assertExists()
        assertEquals(emptyList<Item>() to emptyList<Any>(), planner.rows.filter { it.id == p.id } to armed(p))

        // Allowed now, but the reminder passes before the ledger arms it: the row keeps the reason.
        allowNotifications()
        SystemClock.setCurrentTimeMillis(reminder(p) + 1_000)
        rule.onNodeWithText("确认保存 1 条").performClick()
        until { planner.page == Page.RESULT && !planner.busy }
        assertEquals(Status.LOCAL_ALARM to "请检查通知权限、渠道及提醒时间", row(p).state to row(p).reason)
        assertEquals(emptyList<Any>(), armed(p))
    }
}
