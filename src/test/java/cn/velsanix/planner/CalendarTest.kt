/*
 * Drives the app against the stand-in calendar provider as a user would: grants calendar access,
 * chooses the calendar in settings, confirms picks bound for the system calendar and then removes,
 * retries or re-edits them, checking the rows' states and the events the provider holds.
 */
package cn.velsanix.planner

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.os.Looper
import android.provider.CalendarContract
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.velsanix.planner.core.Candidate
import cn.velsanix.planner.stubs.CalendarStandIn
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * No activity rule here launches anything until a test body runs, and Robolectric's main looper
 * only advances when idled, which is why until drains it on every poll.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    /**
     * As a field initialiser this runs before the rule starts MainActivity, so the app's first
     * calendar queries already see what CalendarStandIn installs.
     */
    private val calendar = CalendarStandIn.install()
    /**
     * Must also run before the activity starts; see Fresh.kt for what it clears.
     */
    private val fresh = fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val planner get() = rule.activity.planner
    private val resolver get() = rule.activity.contentResolver
    /**
     * Three days ahead keeps the 10:00–11:00 picks in the future whenever the test runs, so a
     * reminder on them is not already past.
     */
    private val day = LocalDate.now().plusDays(3).toString()
    /**
     * The Target expected for calendar id 1: CalendarStandIn.NAME and ACCOUNT joined by " · ",
     * with alerts true. Tests compare whole Targets against it, so this label format must match
     * the one the app builds.
     */
    private val mine = Target(1, "${CalendarStandIn.NAME} · ${CalendarStandIn.ACCOUNT}", true)

    /**
     * Polls for up to 10 s. Each poll first drains posted main-thread work, so state the planner
     * updates there is current before condition is read.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Grants calendar access, as the permission dialog's result does, and picks name in settings. */
    private fun choose(name: String = mine.name) {
        until { planner.ready }
        // Granting on the shadow application changes what permission checks return but notifies
        // nothing, so updateAccess is called by hand, as the dialog's result would trigger it.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        planner.updateAccess()
        planner.go(Page.SETTINGS)
        // Settings can list calendars only after access is re-read; clicking before the wanted one
        // appears would find no node.
        until { planner.targets.any { name in it.name } }
        // Requiring a click action picks the selectable row rather than other text that contains
        // the name; the row may be below the fold, hence the scroll.
        rule.onNode(hasText(name, substring = true) and hasClickAction()).performScrollTo().performClick()
        until { planner.prefs.target?.name == name }
    }

    /**
     * Pick defaults to a calendar write; the date and times are fixed so every pick is valid and
     * in the future.
     */
    private fun pick(title: String, calendar: Boolean = true, minutes: Int? = null) =
        Pick(Candidate(title = title, kind = "event", date = day, start = "10:00", end = "11:00"), calendar = calendar, minutes = minutes)

    /** Adds the picks by hand, confirms them from the review page and returns their stored rows. */
    private fun confirm(vararg picks: Pick): List<Item> {
        picks.forEach {
            planner.editor()
            planner.finishEdit(it)
            // Waiting for !busy before the next pick keeps one finishEdit from overlapping the
            // next editor call.
            until { planner.page == Page.REVIEW && !planner.busy }
        }
        // Passing prefs carries the target chosen in choose(), so calendar picks go to that
        // calendar.
        planner.confirm(planner.batch, planner.prefs)
        until { planner.page == Page.RESULT && !planner.busy }
        // Rows are matched by pick id, so they come back in argument order; single fails if a pick
        // stored no row or more than one.
        return picks.map { p -> planner.rows.single { it.id == p.id } }
    }

    private fun row(id: String) = planner.rows.single { it.id == id }

    /**
     * Returns the event's title and DELETED flag, or null if no row has that id; a removal that
     * only marks the event shows here as 1.
     */
    private fun event(id: Long) = resolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
        arrayOf(CalendarContract.Events.TITLE, CalendarContract.Events.DELETED), null, null, null)!!.use {
        if (it.moveToFirst()) it.getString(0) to it.getInt(1) else null
    }

    /**
     * Every reminder row for the event, as (minutes, method) pairs.
     */
    private fun reminders(event: Long) = resolver.query(CalendarContract.Reminders.CONTENT_URI,
        arrayOf(CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD), "${CalendarContract.Reminders.EVENT_ID}=?", arrayOf("$event"), null)!!.use {
        buildList { while (it.moveToNext()) add(it.getInt(0) to it.getInt(1)) }
    }

    @Test fun grantedCalendarIsListedAndChosen() {
        choose()
        // Exactly one calendar is expected in the list.
        assertEquals(listOf(mine), planner.targets)
        assertEquals(mine, planner.prefs.target)
    }

    @Test fun timedPickIsLinkedWithItsReminder() {
        choose()
        // The second pick is app-only, so one confirm yields both a linked row and a local one.
        val (linked, local) = confirm(pick("评审会", minutes = 15), pick("买菜", calendar = false))
        assertEquals(Status.LINKED, linked.state)
        assertEquals("评审会" to 0, event(linked.link!!.eventId))
        // Exactly one reminder, 15 minutes before, using the alert method.
        assertEquals(listOf(15 to CalendarContract.Reminders.METHOD_ALERT), reminders(linked.link!!.eventId))
        assertEquals(Status.LOCAL, local.state)
        assertNull(local.link)
    }

    @Test fun calendarWithoutRemindersRefusesReminder() {
        // Adds a second calendar without reminder support; its settings label is "工作 · 本机".
        calendar.calendar("工作", alerts = false)
        choose("工作 · 本机")
        planner.editor()
        planner.finishEdit(pick("周会", minutes = 10))
        until { planner.page == Page.REVIEW }
        planner.confirm(planner.batch, planner.prefs)
        until { planner.error.isNotEmpty() }
        assertEquals("目标日历不支持提醒", planner.error)
        // The refusal happens before anything is stored, so no rows exist.
        assertEquals(emptyList<Item>(), planner.rows)
    }

    @Test fun eventEditedElsewhereStopsTheNextWriteAtCheck() {
        choose()
        val row = confirm(pick("牙医"))[0]
        val id = row.link!!.eventId
        // Changing the event outside the app makes it differ from what the row linked.
        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), ContentValues().apply { put(CalendarContract.Events.TITLE, "牙医（改期）") }, null, null)
        planner.go(planner.home)
        planner.detail(row)
        val edited = row.pick().change(row.value.copy(title = "洗牙"))
        planner.editor(edited)
        planner.revise(edited, row, mine)
        until { !planner.busy && row(row.id).state == Status.CHECK }
        assertEquals("关联事件已移动、删除或不可见，已停止操作", row(row.id).reason)
        // The event keeps the outside title, so the revise wrote nothing.
        assertEquals("牙医（改期）" to 0, event(id))
    }

    @Test fun eventDeletedElsewhereStopsSyncedRemovalAtCheck() {
        choose()
        val row = confirm(pick("复诊"))[0]
        // Removing the event outside the app before the synced removal is attempted.
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, row.link!!.eventId), null, null)
        planner.go(planner.home)
        planner.detail(row)
        rule.onNodeWithText("移除").performClick()
        // The first click opens the removal choice; this one picks removal together with the
        // calendar event.
        rule.onNodeWithText("同步移除").performClick()
        until { !planner.busy && row(row.id).state == Status.CHECK }
        assertEquals("外部记录或权限已变化，未删除", row(row.id).reason)
    }

    @Test fun syncedRemovalDeletesEventAndRow() {
        choose()
        val row = confirm(pick("体检"))[0]
        planner.go(planner.home)
        planner.detail(row)
        rule.onNodeWithText("移除").performClick()
        rule.onNodeWithText("同步移除").performClick()
        until { !planner.busy && planner.rows.isEmpty() }
        // The row is gone while the event is still readable, marked DELETED = 1.
        assertEquals("体检" to 1, event(row.link!!.eventId))
    }

    @Test fun failedWriteIsWrittenOnRetry() {
        choose()
        // The user stops syncing the calendar after choosing it, so the write is refused.
        val calendarUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, mine.id)
        // With syncing off, confirm still stores the row, as FAILED rather than refused.
        resolver.update(calendarUri, ContentValues().apply { put(CalendarContract.Calendars.SYNC_EVENTS, 0) }, null, null)
        val row = confirm(pick("交房租"))[0]
        assertEquals(Status.FAILED, row.state)
        assertEquals("无写入权限或目标日历已变化", row.reason)
        // Syncing is restored so the retry can succeed.
        resolver.update(calendarUri, ContentValues().apply { put(CalendarContract.Calendars.SYNC_EVENTS, 1) }, null, null)
        planner.go(planner.home)
        planner.detail(row)
        rule.onNodeWithText("确认重试日历写入").performClick()
        until { !planner.busy && row(row.id).state == Status.LINKED }
        // The row is read again because the retry replaced its state and link.
        assertEquals("交房租" to 0, event(row(row.id).link!!.eventId))
    }
}
