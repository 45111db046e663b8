/*
 * Opens the member page from settings as a user would and walks its panels unpaid, each showing
 * its locked state; then checks the rules the gated tools rest on: staging and dismissing captured
 * notices, the capture gate, digest timing, the brief and its slot options, the plan reply check,
 * the access reply check and turning a file's lines into candidates. Membership stays unpaid
 * throughout: nothing here sets it paid.
 */
package cn.velsanix.planner

import android.app.NotificationManager
import android.content.ComponentName
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.velsanix.planner.core.Candidate
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a fresh MainActivity from the rule, and the rule shuts it down afterwards; rows,
 * preferences and inboxes are reached through that activity's planner.
 */
@RunWith(RobolectricTestRunner::class)
class MemberTest {
    /**
     * This runs when the test instance is constructed, so it has run before the rule below starts
     * the activity.
     */
    private val fresh = fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * These are getters rather than stored values, so each read goes through the activity the rule
     * currently holds.
     */
    private val planner get() = rule.activity.planner
    private val app get() = planner.app
    // The very preferences Membership holds, so what a test stages is what it reads.
    private val local get() = Membership::class.java.getDeclaredField("sp").apply { isAccessible = true }.get(app.member) as SharedPreferences
    /**
     * A fixed zone keeps the candidates and expected times independent of the machine's default
     * zone; the daylight-saving case below uses its own zone.
     */
    private val zone = ZoneId.of("Asia/Shanghai")

    /**
     * waitUntil polls for up to 10 000 ms and fails the test when time runs out; idling the main
     * looper on each poll runs the work posted so far before the condition is read.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun event(title: String, date: String?, start: String? = null, end: String? = null, kind: String = "event", period: String? = null) =
        Candidate(title = title, kind = kind, date = date, start = start, end = end, period = period, zoneId = zone.id)

    /**
     * Wraps a candidate as an Item of the "guest" space under the given id; only the id, value and
     * done flag vary between tests.
     */
    private fun row(id: String, value: Candidate, done: Boolean = false) = Item("guest", id, "b", value, 1, done)

    /**
     * The looper is idled once after the tap, so the navigation it triggers has settled before the
     * caller asserts on page and panel.
     */
    private fun back() {
        rule.onNodeWithContentDescription("返回").performClick()
        until { true }
    }

    @Test fun memberPageShowsEveryPanelLockedUnpaid() {
        // Navigation is attempted only once the planner reports ready.
        until { planner.ready }
        planner.go(Page.SETTINGS)
        // The member page is reached through its entry in settings, as a user would; the scroll is
        // needed when the entry lies below the fold.
        rule.onNodeWithText(Panel.ACCESS.title).performScrollTo().performClick()
        until { planner.page == Page.MEMBER && planner.tools.panel == Panel.ACCESS }
        rule.onNodeWithText("尚未核对权益").assertExists()
        rule.onNodeWithText("简报与规划 · 未开通").assertExists()
        // The check button being disabled is part of the unpaid state asserted here.
        rule.onNodeWithText("核对权益").assertIsNotEnabled()
        // Without a benefit no panel link is offered, and capture stays hidden.
        rule.onNodeWithText(Panel.TODAY.title).assertDoesNotExist()
        rule.onNodeWithText("开启通知识别").assertDoesNotExist()
        // The panels the app opens from a shared file or a digest tap, each locked.
        mapOf(
            Panel.FILES to "文件识别权益未核验或已失效，请返回会员页核对。",
            Panel.TODAY to "核验已失效，请返回会员页刷新",
            Panel.WEEK to "核验已失效，请返回会员页刷新",
            Panel.SETTINGS to "简报权益未核验或已失效，现在只能暂停或关闭已有订阅。",
        ).forEach { (panel, locked) ->
            planner.tools.open(panel)
            // open is not assumed to take effect at once; the loop waits until the panel has
            // switched before reading any text.
            until { planner.tools.panel == panel }
            rule.onNodeWithText(panel.title).assertExists()
            rule.onNodeWithText(locked).assertExists()
            // Both taps act on the daily choice: the first selects it, relabelling it 日报已选, and
            // save stays disabled; the second clears it again, and save becomes enabled.
            if (panel == Panel.SETTINGS) {
                // Unpaid, a subscription can be switched off but not on.
                rule.onNodeWithText("选择日报").performScrollTo().performClick()
                rule.onNodeWithText("保存订阅").performScrollTo().assertIsNotEnabled()
                rule.onNodeWithText("日报已选").performScrollTo().performClick()
                rule.onNodeWithText("保存订阅").performScrollTo().assertIsEnabled()
            }
            // Back from any tool panel lands on the access panel of the member page rather than on
            // settings.
            back()
            assertEquals(Panel.ACCESS, planner.tools.panel)
            assertEquals(Page.MEMBER, planner.page)
        }
        // A second back from the access panel leaves the member page for settings.
        back()
        assertEquals(Page.SETTINGS, planner.page)
    }

    @Test fun noticesStageOnceAndStayDismissed() {
        val meeting = event("项目 会议", "2025-03-05", "09:00", "10:00")
        val report = event("交报告", "2025-03-06", "18:00")
        // Merging into an empty list stages both candidates from one source and key in the order
        // given, and this first list is the baseline for the cases below.
        val first = NoticeFilter.merge(emptyList(), "com.chat", "k1", listOf(meeting, report), 1L, emptySet())
        assertEquals(listOf(meeting, report), first.map { it.candidate })
        // The same item again, even re-spaced and re-cased, adds nothing; another source stages it.
        assertEquals(first, NoticeFilter.merge(first, "com.chat", "k2", listOf(meeting.copy(title = "项目会议")), 2L, emptySet()))
        // One list holds two staged copies of the same meeting when they come from different
        // sources, so the count goes from 2 to 3.
        assertEquals(3, NoticeFilter.merge(first, "com.mail", "k3", listOf(meeting), 3L, emptySet()).size)
        // A hash in the dismissed set blocks the candidate even when the list it is merged into is
        // empty.
        assertTrue(NoticeFilter.merge(emptyList(), "com.chat", "k4", listOf(meeting), 4L, setOf(first[0].hash)).isEmpty())
        // A blank source name is refused even though the allowed set contains exactly that name.
        assertFalse(NoticeFilter.accepted(" ", setOf(" ")))
        // Discarding through Membership drops the notice and remembers its hash; entries over three
        // days old are not shown.
        until { planner.ready }
        // Wall-clock time is used here, because the three-day cut-off is measured by Membership
        // against the current time.
        val now = System.currentTimeMillis()
        val staged = first.map { it.copy(created = now) }
        // 4 × 86 400 000 ms is four days, past the three-day limit, so this entry is stored but
        // must not come back from inbox.
        val stale = staged[0].copy(id = "old", hash = "old", created = now - 4 * 86_400_000L)
        // commit rather than apply makes the write synchronous, so the inbox read on the next line
        // sees it.
        local.edit().putString("queue:guest", json.toJson(Inbox(staged + stale))).commit()
        assertEquals(staged, app.member.inbox("guest").pending)
        // Discarding by id moves the notice's hash into dismissed, which is what keeps it from
        // being staged again.
        app.member.discard("guest", setOf(staged[0].id))
        val box = app.member.inbox("guest")
        assertEquals(listOf(staged[1]), box.pending)
        assertEquals(listOf(staged[0].hash), box.dismissed)
        // Passing the stored dismissed hashes back into merge leaves the pending list unchanged,
        // so a discarded meeting cannot return through a later notice.
        assertEquals(box.pending, NoticeFilter.merge(box.pending, "com.chat", "k5", listOf(meeting), 5L, box.dismissed.toSet()))
    }

    @Test fun noticeAndTransferRefusedUnpaid() {
        until { planner.ready }
        // The guest space is the one named by the "queue:guest" and "settings:guest" keys written
        // below.
        assertEquals("guest", app.member.activeSpace)
        // Switching capture on needs the benefit, so save refuses it unpaid.
        assertThrows(IllegalArgumentException::class.java) {
            app.member.save("guest", MemberPrefs(capture = true, sources = setOf("com.chat")))
        }
        // Even with listener access and capture stored as on, nothing is captured.
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, CaptureService::class.java), true)
        assertTrue(app.member.permission())
        // Writing the preferences directly stores capture as on without going through save's
        // benefit check.
        local.edit().putString("settings:guest", json.toJson(MemberPrefs(capture = true, sources = setOf("com.chat")))).commit()
        // The change counter is taken before the notice; an unchanged value afterwards shows that
        // notice raised no change.
        val changes = app.member.changes
        app.member.notice("guest", "com.chat", "k", listOf(event("开会", "2025-03-05", "09:00")))
        assertFalse(app.member.capturing("guest", "com.chat"))
        assertTrue(app.member.inbox("guest").pending.isEmpty())
        assertEquals(changes, app.member.changes)
        // A staged notice cannot be moved into review either.
        val staged = NoticeFilter.merge(emptyList(), "com.chat", "k", listOf(event("开会", "2025-03-05", "09:00")), System.currentTimeMillis(), emptySet())
        local.edit().putString("queue:guest", json.toJson(Inbox(staged))).commit()
        // Transfer is refused, and the error is set, before either the inbox or the batch is
        // touched.
        planner.tools.transfer(staged)
        assertEquals("权益未核验或已失效，已暂停新处理", planner.error)
        assertEquals(staged, app.member.inbox("guest").pending)
        assertTrue(planner.batch.picks.isEmpty())
    }

    @Test fun digestTimesSkipWeekendsQuietHoursAndGaps() {
        // With the defaults, the daily digest comes at 08:00, the weekly one on weekDay 3 at
        // 18:00, weekdays only, and quiet hours run from 23:00 to 07:00.
        val s = DigestSettings(daily = true, weekly = true, weekDay = 3)
        // The quiet window wraps past midnight: 23:00 and 06:59 fall inside it, while 07:00, its
        // end, is outside.
        assertTrue(s.quiet(LocalTime.of(23, 0)) && s.quiet(LocalTime.of(6, 59)))
        assertFalse(s.quiet(LocalTime.of(7, 0)))
        assertTrue(s.copy(quietFrom = "12:00", quietUntil = "13:00").quiet(LocalTime.of(12, 30)))
        // Equal start and end give an empty window, so nothing is quiet; this is how the New York
        // case switches quiet hours off.
        assertFalse(s.copy(quietFrom = "12:00", quietUntil = "12:00").quiet(LocalTime.NOON))
        val friday = ZonedDateTime.of(2025, 3, 7, 9, 0, 0, 0, zone)
        // 7 March 2025 is a Friday; at 09:00 that day's 08:00 has passed, and with weekdays only
        // the weekend is skipped, so the next digest is Monday the 10th.
        assertEquals(ZonedDateTime.of(2025, 3, 10, 8, 0, 0, 0, zone), s.next(friday, false))
        assertEquals(ZonedDateTime.of(2025, 3, 8, 8, 0, 0, 0, zone), s.copy(weekdaysOnly = false).next(friday, false))
        // Weekly, the next weekDay 3 after the 7th is Wednesday the 12th, at 18:00.
        assertEquals(ZonedDateTime.of(2025, 3, 12, 18, 0, 0, 0, zone), s.next(friday, true))
        // A digest hour of 23:00 falls inside the default quiet hours, so no time is returned.
        assertNull(s.copy(hour = "23:00").next(friday, false))
        assertNull(s.copy(paused = true).next(friday, true))
        // An hour that is not in HH:mm form returns null rather than throwing.
        assertNull(s.copy(hour = "8点").next(friday, false))
        assertNull(s.copy(weekly = false).next(friday, true))
        // 02:30 on 9 March 2025 falls in New York's daylight-saving gap, so the next day is taken.
        val york = ZoneId.of("America/New_York")
        // Quiet hours are off here because 02:30 would otherwise fall in the 23:00–07:00 window;
        // from Saturday the 8th at noon, that day's 02:30 has passed and Sunday's does not exist.
        assertEquals(ZonedDateTime.of(2025, 3, 10, 2, 30, 0, 0, york),
            s.copy(hour = "02:30", weekdaysOnly = false, quietFrom = "00:00", quietUntil = "00:00")
                .next(ZonedDateTime.of(2025, 3, 8, 12, 0, 0, 0, york), false))
        // The weekly cycle key is named by the Monday of the given date's week: Wednesday the 12th
        // gives w-2025-03-10.
        assertEquals("w-2025-03-10", s.cycle(LocalDate.of(2025, 3, 12), true))
    }

    @Test fun briefListsTheDayOrWeekAndOffersSlotsForUntimedTodos() {
        // Wednesday 12 March 2025 at 09:00 is the reference time for both briefs.
        val now = ZonedDateTime.of(2025, 3, 12, 9, 0, 0, 0, zone)
        val rows = listOf(
            row("a", event("晨会", "2025-03-12", "10:00", "11:00")),
            row("b", event("评审", "2025-03-12", "10:30", "11:30")),
            row("c", event("出游", "2025-03-14").copy(allDay = true)),
            row("d", Candidate("交报告", kind = "deadline", dueDate = "2025-03-13", dueTime = "18:00", zoneId = zone.id)),
            row("e", Candidate("交论文", kind = "deadline", dueDate = "2025-03-20", dueTime = "18:00", zoneId = zone.id)),
            row("f", event("整理书架", null, kind = "todo")),
            row("g", event("写周报", "2025-03-13", kind = "todo", period = "下午")),
            row("h", event("已完成", "2025-03-12", "14:00", "15:00"), done = true),
            row("i", event("上周会", "2025-03-05", "10:00", "11:00")),
        )
        // Day brief: the done row h and last week's i are dropped; d is due the next day and
        // listed, while e, due a week later, is not.
        val day = Schedule.brief(rows, now, false)
        assertEquals(listOf("a", "b"), day.planned.map { it.id })
        assertEquals(listOf("d"), day.deadlines.map { it.id })
        assertEquals(listOf("f", "g"), day.pending.map { it.id })
        // a runs 10:00–11:00 and b runs 10:30–11:30, so their overlap from 10:30 to 11:00 marks
        // both as conflicts.
        assertEquals(listOf("a", "b"), day.conflicts.map { it.id })
        assertTrue(day.gaps.isEmpty())
        val week = Schedule.brief(rows, now, true)
        // The week brief orders by time: the two meetings on the 12th, then g and d on the 13th,
        // then the all-day outing on the 14th.
        assertEquals(listOf("a", "b", "g", "d", "c"), week.planned.map { it.id })
        // One half hour per band and day from today on; the all-day outing fills Friday.
        fun at(d: Int, h: Int, m: Int = 0) = ZonedDateTime.of(2025, 3, d, h, m, 0, 0, zone).toInstant().toEpochMilli()
        // Bands start at 08:00, 12:00 and 18:00. Today's morning slot is 09:30, after the 09:00
        // now; the 14th is missing because the outing fills it.
        assertEquals(listOf(at(12, 9, 30), at(12, 12), at(12, 18), at(13, 8), at(13, 12), at(13, 18),
            at(15, 8), at(15, 12), at(15, 18), at(16, 8), at(16, 12), at(16, 18)), week.gaps.map { it.start })
        // The undated todo takes the first four slots; the dated afternoon one only that afternoon.
        val options = week.options(zone)
        // Tasks are numbered f = 1 and g = 2, and slots follow the order of the gaps above.
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 1 to 4, 2 to 5), options.map { it.task to it.slot })
        assertEquals(listOf("f", "f", "f", "f", "g"), options.map { it.row.id })
        // Slot 5 is the fifth gap, 12:00 on the 13th, the afternoon band of g's date.
        assertEquals(at(13, 12), options.last().time.start)
    }

    @Test fun planReplyMustPickOfferedPairsOnce() {
        val allowed = setOf(1 to 1, 1 to 2, 2 to 5)
        // Picks come back in reply order as task-to-slot pairs when each one is offered.
        assertEquals(listOf(1 to 2, 2 to 5),
            MemberReview.validatePicks("""{"version":1,"picks":[{"task":1,"slot":2},{"task":2,"slot":5}]}""", allowed))
        assertTrue(MemberReview.validatePicks("""{"version":1,"picks":[]}""", allowed).isEmpty())
        // Each reply below must throw: version not an integer 1, an unknown key, a task picked
        // twice, a pair not offered, a non-integer task, an unknown key inside a pick.
        listOf(
            """{"version":1.0,"picks":[]}""",
            """{"version":"1","picks":[]}""",
            """{"version":1,"picks":[],"note":""}""",
            """{"version":1,"picks":[{"task":1,"slot":1},{"task":1,"slot":2}]}""",
            """{"version":1,"picks":[{"task":2,"slot":1}]}""",
            """{"version":1,"picks":[{"task":1.5,"slot":1}]}""",
            """{"version":1,"picks":[{"task":1,"slot":1,"why":""}]}""",
        ).forEach { assertTrue(it, runCatching { MemberReview.validatePicks(it, allowed) }.isFailure) }
    }

    @Test fun accessReplyIsCheckedStrictly() {
        fun reply(vararg changes: Pair<String, Any?>) = json.toJson(mapOf<String, Any?>(
            "version" to 1, "membershipActive" to true, "expiresAt" to 2_000_000_000L, "notificationCaptureAndroid" to false,
            "imagePdf" to false, "smartLink" to false, "personalAssistant" to true, "status" to "active", "sandbox" to false,
        ) + changes)
        val active = parseAccess(reply(), false)
        // Access holds before expiresAt but not at it: 1.9e9 is allowed and 2.0e9 is not; LINK is
        // refused because smartLink is false.
        assertTrue(active.allows(Benefit.BRIEF, 1_900_000_000L, false))
        assertFalse(active.allows(Benefit.LINK, 1_900_000_000L, false) || active.allows(Benefit.BRIEF, 2_000_000_000L, false))
        // A null expiry is accepted when the membership is inactive.
        assertEquals("inactive", parseAccess(reply("membershipActive" to false, "status" to "inactive", "expiresAt" to null), false).status)
        // A sandbox reply parses only when the second argument permits it.
        assertTrue(parseAccess(reply("sandbox" to true), true).sandbox)
        // Each reply here must fail to parse: sandbox not permitted, active with no expiry, an
        // unaccepted status, paid while inactive, a non-integer version, a string flag, a
        // fractional expiry.
        listOf(
            reply("sandbox" to true),
            reply("expiresAt" to null),
            reply("status" to "expired"),
            reply("status" to "paid", "membershipActive" to false),
            reply("version" to 1.0),
            reply("imagePdf" to "true"),
            reply("expiresAt" to 1.5),
        ).forEach { assertTrue(it, runCatching { parseAccess(it, false) }.isFailure) }
    }

    @Test fun fileLinesBecomeCandidates() {
        val now = ZonedDateTime.of(2025, 3, 3, 9, 0, 0, 0, zone)
        val lines = listOf(
            SourceLine(1, 1, "三月教学活动安排"),
            SourceLine(1, 2, "注：以学校通知为准"),
            SourceLine(1, 3, "  "),
            SourceLine(1, 4, "日期 时间 事项 地点"),
            SourceLine(1, 5, "3月5日 09:00-10:00 班会 教室101"),
            SourceLine(1, 6, "3月5日  09:00-10:00  班会 教室101"),
            SourceLine(2, 1, "3月6日 1O:00-11:00 讲座 礼堂", ocr = true),
            SourceLine(2, 2, "明天下年3点开会", ocr = true),
        )
        val out = FileText.parse(lines, now)
        assertEquals(listOf(5, 1, 2), out.map { it.ref.line })
        // A table row keeps its summary and location columns.
        assertEquals("班会" to "教室101", out[0].value.title to out[0].value.location)
        assertEquals("3月5日 09:00-10:00 班会 教室101", out[0].value.evidence)
        // An unclear scan is offered as it is, flagged; a corrected misread says so.
        assertEquals("3月6日 1O:00-11:00 讲座 礼堂", out[1].value.title)
        // The letter O inside 1O:00 leaves the time invalid; the line keeps its raw text, and an
        // OCR line also gets the general OCR note.
        assertEquals(listOf("识别不清，日期无效，请校正 0/O、1/7、地点和时间", "图片识别，请核对数字和时间"), out[1].value.uncertainties)
        assertTrue("疑似错字，已给出校正建议，请对照原文确认" in out[2].value.uncertainties)
        // The evidence keeps the text as scanned, even though the line is flagged with a suggested
        // correction.
        assertEquals("明天下年3点开会", out[2].value.evidence)
        // An input of 201 lines is refused as a whole, with code "long", rather than parsed in
        // part.
        val error = assertThrows(IntakeError::class.java) {
            FileText.parse((1..201).map { SourceLine(1, it, "事项？$it") }, now)
        }
        assertEquals("long", error.code)
    }
}
