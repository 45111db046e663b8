/*
 * Runs one parse of the raw input and publishes the outcome as a review batch. The remote
 * extractor is tried first, and a null result or a failure falls back to local Parser.parse.
 * Results are discarded unless stamp, input and session still match the planner, checked after
 * each background step. Each parsed item becomes a Pick, marked against the saved list for
 * duplicates, overlaps and reminder offset.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Parser
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class PlannerParseJob(
    private val stamp: Int, private val planner: Planner, private val raw: String,
    private val user: Session?, private val settings: Prefs, private val now: ZonedDateTime,
    private val saved: List<Item>
) { suspend fun CoroutineScope.run() { try {
    // Cloud is used only when enabled and the input is at most 32,000 characters; any thrown error
    // becomes null.
    val remote = runCatching { planner.remote.extract(raw, now, user, settings.cloud && raw.length <= 32_000) }.getOrNull()
    ensureActive()
    val result = withContext(Dispatchers.Default) {
        if (remote == null) Parser.parse(raw, now) else Parser.fromModel(remote, raw, now)
    }
    // Results are dropped when a newer parse started or the input or user changed meanwhile
    fun current() = stamp == planner.generation && planner.batch.input == raw && user == planner.session
    if (!current()) return@run
    val removable = planner.tools.has(Benefit.LINK)
    val picks = withContext(Dispatchers.Default) {
        val seen = linkedSetOf<String>()
        result.items.filter { item ->
            !removable || item.intent !in setOf("cancel", "reschedule") || seen.add(NoticeFilter.fingerprint(item))
        }.map { item ->
            ensureActive()
            val duplicate = saved.any { it.value.duplicateOf(item) || (it.value.title == item.title && item.beginMillis() != null && it.value.beginMillis() == item.beginMillis()) } || item.uncertainties.any { "疑似重复" in it }
            val conflict = saved.any { !it.done && it.value.overlaps(item) }
            // The reminder offset is kept only when the item's reminder time lies in the future;
            // otherwise minutes is null.
            val offAt = settings.reminder?.let { offset -> item.reminderAt(offset)?.takeIf { it > System.currentTimeMillis() }?.let { offset } }
            // Duplicates are never preselected, and the duplicate note takes precedence over the
            // overlap note.
            Pick(value = item, checked = !duplicate && item.defaultSelected(), calendar = item.intent == "create" && settings.calendar && item.canCalendar(), minutes = offAt, warning = when { duplicate -> "疑似重复，请核对"; conflict -> "与清单中的事项重叠"; else -> "" })
        }
    }
    if (!current()) return@run
    val used = when { remote != null -> "云端返回 · 本机校验"; settings.cloud && raw.length > 32_000 -> "长文本使用本机整理"; settings.cloud -> "云端暂不可用，使用本机整理"; else -> "使用本机整理" }
    planner.cache(planner.batch.copy(id = key(), message = (listOf(used) + result.warnings).joinToString(" · "), picks = picks))
    planner.page = Page.REVIEW
} catch (_: CancellationException) {
} catch (_: Exception) { planner.error = "整理失败，原文已保留，可重试或手动填写" }
finally { if (stamp == planner.generation) planner.parsing = false } } }
