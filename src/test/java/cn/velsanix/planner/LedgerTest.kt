/*
 * The rules confirm rests on: Review.error's gates in order, Candidate.validationError's first
 * fault, and Ledger.confirm's local states (LOCAL, LOCAL_ALARM until notifications are allowed)
 * and refusals (repeat of a batch, obsolete preview, pending calendar check, failed review).
 */
package cn.velsanix.planner

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import cn.velsanix.planner.core.Candidate
import java.time.LocalDate
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * No activity is launched; tests call Review, Candidate, app.ledger and app.store directly.
 */
@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    /**
     * Deleting the database first means the row counts below see only this test's rows.
     */
    private val app = ApplicationProvider.getApplicationContext<ShishiApp>().also { it.deleteDatabase("planner.db") }
    private val day = LocalDate.now().plusDays(3).toString()
    /**
     * A valid timed event (its validationError is null below); each case changes one field with
     * copy.
     */
    private val dated = Candidate(title = "复诊", kind = "event", date = day, start = "10:00", end = "11:00")

    /** Runs a ledger call off the main thread, as Room wants; returns what it threw otherwise. */
    private fun <T> off(block: () -> T): T = try {
        // get blocks until the block finishes on the worker thread, so callers see a plain
        // synchronous result.
        Executors.newSingleThreadExecutor().run { submit<T> { block() }.get().also { shutdown() } }
    } catch (e: ExecutionException) { throw e.cause!! }

    /**
     * Renders a refusal as "ClassName: message", or null when the block succeeds.
     */
    private fun refusal(block: () -> Any?) = runCatching { off(block) }.exceptionOrNull()?.let { it::class.simpleName + ": " + it.message }

    @Test fun reviewErrorNamesTheFirstBlockingPick() {
        // One fixed instant, so every case judges reminders against the same time.
        val now = System.currentTimeMillis()
        val quiet = Target(1, "工作", alerts = false)
        fun error(vararg picks: Pick, target: Target? = quiet) = Review(picks.toList()).error(target, now)
        assertEquals("尚未选择事项", error(Pick(dated, checked = false)))
        assertEquals("请先手动关联已有事项", error(Pick(dated.copy(intent = "cancel"))))
        assertEquals("请补充标题", error(Pick(dated.copy(title = ""))))
        assertEquals("请确认日期和结束时间", error(Pick(dated.copy(end = null), calendar = true)))
        assertEquals("请先在设置中选择日历，或仅存应用", error(Pick(dated, calendar = true), target = null))
        // With calendar off, a past reminder is reported; the alert check on the quiet target is
        // never reached.
        assertEquals("提醒已过或时间不完整，请调整或关闭", error(Pick(dated.copy(date = "2000-01-01"), minutes = 10)))
        assertEquals("目标日历不支持提醒", error(Pick(dated, calendar = true, minutes = 10)))
        // Unchecked picks are skipped, so an empty title there blocks nothing.
        assertNull(error(Pick(dated, calendar = true), Pick(dated.copy(title = ""), checked = false)))
    }

    @Test fun validationErrorNamesTheFirstFault() {
        mapOf(
            dated to null,
            dated.copy(kind = "meeting") to "请核对事项类型",
            dated.copy(zoneId = "Mars/Base") to "请填写有效的时区名称",
            dated.copy(date = "2030-13-01") to "日期应为有效的 YYYY-MM-DD",
            dated.copy(start = "24:00") to "时间应为 24 小时制 HH:mm",
            dated.copy(kind = "deadline") to "截止任务请仅填写截止日期和时刻",
            dated.copy(dueDate = day) to "请清除截止字段或改为截止任务",
            dated.copy(allDay = true) to "全天事项请只填写日期",
            dated.copy(period = "下午") to "请选择具体时刻或时段中的一项",
            dated.copy(start = null) to "请先填写开始时刻",
            dated.copy(end = "09:00") to "结束应晚于开始，跨夜请填写结束日期",
            dated.copy(start = "23:00", end = "01:00", endDate = LocalDate.parse(day).plusDays(1).toString()) to null,
        ).forEach { (candidate, message) -> assertEquals(candidate.toString(), message, candidate.validationError()) }
    }

    @Test fun localConfirmIsLocalOrWaitsForItsAlarm() {
        val plain = off { app.ledger.confirm(GUEST, "b1", Pick(dated.copy(evidence = "复诊")), null) }
        // With no target the row is LOCAL, and evidence given on the pick comes back empty on the
        // stored row.
        assertEquals(Triple(Status.LOCAL, "", ""), Triple(plain.state, plain.reason, plain.value.evidence))
        // Without notification permission the reminder is not armed; retry arms it once allowed.
        val reminded = off { app.ledger.confirm(GUEST, "b1", Pick(dated, minutes = 15), null) }
        assertEquals(Status.LOCAL_ALARM to "请检查通知权限、渠道及提醒时间", reminded.state to reminded.reason)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(Status.LOCAL, off { app.ledger.retry(reminded) }.state)
        // Retry updated the row in place; two confirms store two rows.
        assertEquals(2, off { app.store.all(GUEST) }.size)
    }

    @Test fun confirmRefusesWhatChangedAndRepeatsNothing() {
        val pick = Pick(dated)
        val first = off { app.ledger.confirm(GUEST, "b1", pick, null) }
        // The same batch again returns the stored row and stores nothing new.
        assertEquals(first, off { app.ledger.confirm(GUEST, "b1", pick, null) })
        assertEquals(1, off { app.store.all(GUEST) }.size)
        // The same pick under another batch id is refused, as is a preview whose revision no
        // longer matches the stored row.
        assertEquals("ObsoletePreview: 记录已变更，请返回核对", refusal { app.ledger.confirm(GUEST, "b2", pick, null) })
        assertEquals("ObsoletePreview: 记录已变更，请返回核对", refusal { app.ledger.confirm(GUEST, "b1", pick, null, first.copy(revision = 9)) })
        val checking = first.copy(state = Status.CHECK)
        off { app.store.put(checking) }
        // A stored row in CHECK refuses confirm until the calendar is checked.
        assertEquals("IllegalArgumentException: 请先核对日历", refusal { app.ledger.confirm(GUEST, "b1", pick, null, checking) })
        // Ledger repeats Review's first gate, with the same message.
        assertEquals("IllegalArgumentException: 尚未选择事项", refusal { app.ledger.confirm(GUEST, "b3", Pick(dated, checked = false), null) })
    }
}
