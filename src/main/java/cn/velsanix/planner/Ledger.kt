/*
 * Keeps planner items in step with their stored rows, their system calendar events and their local
 * alarms. confirm checks a pick against the stored row, then builds a new Item, and perform moves
 * it through recorded states. Calendar-bound rows are saved as CHECK before any agenda write, so
 * an interrupted write is left for the user to verify rather than repeated. retry re-runs perform
 * with a fresh key, and delete removes the external event before the row. Public methods are
 * synchronized on the ledger instance.
 */
package cn.velsanix.planner

import java.util.UUID

internal class Ledger(
    private val book: Book,
    private val agenda: Agenda,
    private val alarms: Alarms,
) {
    @Synchronized
    fun confirm(owner: String, batch: String, p: Pick, target: Target?, original: Item? = null): Item {
        val current = book.get(owner, p.id)
        // If a caller expecting no row finds one from the same batch, the stored row is returned,
        // so a repeated confirm of a batch does nothing new.
        if (current != original) {
            if (original == null && current?.batch == batch) return current
            throw ObsoletePreview()
        }
        if (current != null && (current.owner != owner || current.batch != batch)) throw ObsoletePreview()
        require(current?.state !in setOf(Status.CHECK, Status.DELETING)) { "请先核对日历" }
        require(current?.link.let { it == null || p.calendar && it.calendar == target }) { "关联目标已变更" }
        Review(listOf(p)).error(target, System.currentTimeMillis())?.let { require(false) { it } }
        // The stored value drops its source text and requested reminder, and its source offset is
        // reset to -1.
        val value = p.value.copy(evidence = "", requestedReminderMinutes = null, sourceOffset = -1)
        return perform(
            Item(
                owner = owner,
                id = p.id,
                batch = batch,
                value = value,
                revision = maxOf((current?.revision ?: 0) + 1, p.version),
                done = current?.done ?: false,
                target = target.takeIf { p.calendar },
                link = current?.link,
                minutes = p.minutes,
                sourceTag = current?.sourceTag ?: NoticeFilter.sourceTag(p.origin),
            ),
            false,
        )
    }

    @Synchronized
    fun retry(row: Item): Item {
        val current = book.get(row.owner, row.id) ?: error("事项已移除")
        if (current != row || !row.retryable()) return current
        return perform(row.copy(operation = key()), row.state == Status.ALARM)
    }

    private fun record(row: Item): Item {
        book.put(row)
        return row
    }

    private fun perform(row: Item, alarmOnly: Boolean): Item {
        val linked = row.link
        val minutes = row.minutes
        // A row with no target stays local: the state is recorded first, then any alarm is
        // rescheduled.
        if (row.target == null) {
            val local = row.copy(state = Status.LOCAL, reason = "")
            record(
                local.copy(
                    state = if (minutes == null) Status.LOCAL else Status.LOCAL_ALARM,
                    reason = if (minutes == null) "" else "提醒尚未安排",
                ),
            )
            alarms.cancel(row.id)
            // Done rows get no alarm and end as plain LOCAL.
            if (minutes != null && !row.done && !alarms.schedule(local))
                return record(
                    local.copy(
                        state = Status.LOCAL_ALARM,
                        reason = "请检查通知权限、渠道及提醒时间",
                    ),
                )
            return record(local)
        }
        val pending = row.copy(
            state = Status.CHECK,
            reason = "请到系统日历核对，无法确认时不会重复写入",
        )
        fun failed(message: String) = record(
            row.copy(
                state = if (alarmOnly) Status.ALARM else Status.FAILED,
                reason = message,
            ),
        )
        // If writable() throws, the target is treated as not writable.
        if (runCatching { row.target !in agenda.writable() }.getOrDefault(true))
            return failed("无写入权限或目标日历已变化")
        // A linked event that no longer matches stops here in CHECK, and nothing is written.
        linked?.let { old ->
            if (!runCatching { agenda.matches(old) }.getOrDefault(false))
                return record(pending.copy(reason = "关联事件已移动、删除或不可见，已停止操作"))
        }
        // A missing reminder time counts as zero, so it is always treated as past.
        if (minutes != null && (row.value.reminderAt(minutes) ?: 0L) <= System.currentTimeMillis())
            return failed("提醒时间已过，请编辑后重新确认")
        // CHECK is saved before the write so that an unknown outcome is never written twice.
        record(pending)
        alarms.cancel(row.id)
        // Alarm-only runs reuse the existing link. Unexpected errors return the already-recorded
        // pending row.
        var link = if (alarmOnly) linked ?: return pending else try {
            agenda.write(row)
        } catch (e: NotWritten) {
            return failed(e.why)
        } catch (_: Exception) {
            return pending
        }
        record(pending.copy(link = link))
        // The event alarm is changed only when its minutes differ from the row's.
        if (link.minutes != minutes) try {
            link = agenda.alarm(link, minutes)
        } catch (e: NotWritten) {
            return record(pending.copy(link = link, state = Status.ALARM, reason = e.why))
        } catch (_: Exception) {
            return pending.copy(link = link)
        }
        return record(pending.copy(link = link, state = Status.LINKED, reason = ""))
    }

    @Synchronized
    fun delete(row: Item, external: Boolean): Boolean {
        if (book.get(row.owner, row.id) != row) return false
        if (external) {
            val linked = row.link ?: return false
            if (row.state in setOf(Status.CHECK, Status.DELETING)) return false
            val pending = row.copy(
                state = Status.DELETING,
                reason = "删除未确认，请到日历核对",
                operation = key(),
            )
            val current = runCatching {
                linked.calendar in agenda.writable() && agenda.matches(linked)
            }.getOrDefault(false)
            // When the event or its permission has changed, the row is marked CHECK and kept.
            if (!current) {
                record(pending.copy(state = Status.CHECK, reason = "外部记录或权限已变化，未删除"))
                return false
            }
            record(pending)
            try {
                agenda.delete(linked)
            } catch (_: Exception) {
                return false
            }
        }
        alarms.cancel(row.id)
        book.remove(row)
        return true
    }
}

internal const val GUEST = "guest"

/**
 * Gives a fresh random UUID string, used as the new key on retry and delete.
 */
fun key(): String = UUID.randomUUID().toString()
