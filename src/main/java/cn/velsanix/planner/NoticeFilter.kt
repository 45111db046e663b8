/*
 * Small pure helpers for captured notices and their origins. hash gives a short SHA-256 tag, so a
 * space id or a notice never travels or stays stored in plain form; sourceTag reduces a pick's
 * origin to the source it came from; fingerprint identifies a candidate for duplicate checks; merge
 * stages new notice candidates in the inbox; accepted tests a source against the chosen ones.
 */
package cn.velsanix.planner

import cn.velsanix.planner.core.Candidate
import java.security.MessageDigest
import java.util.Locale

object NoticeFilter {
    fun hash(space: String): String = MessageDigest.getInstance("SHA-256")
        .digest(space.toByteArray()).take(16).joinToString("") { "%02x".format(it) }

    /**
     * A notice origin ("通知 · package") is its own tag; a file origin ("name · 第 2 页 第 5 行")
     * keeps only the file name, so rows from one file share a tag. Null or blank gives null.
     */
    fun sourceTag(origin: String?): String? = origin?.substringBefore(" · 第 ")?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Same intent, title (without spacing or case), day, clock, end, all-day flag and location
     * give the same fingerprint.
     */
    fun fingerprint(c: Candidate): String = hash(listOf(
        c.intent, c.title.filterNot { it.isWhitespace() }.lowercase(Locale.ROOT), c.day(), c.clock(), c.endDate, c.end,
        c.allDay, c.location?.trim(),
    ).joinToString("\u0001"))

    /**
     * Adds the candidates of one posted notice to the pending list. An item already pending from
     * that source, or dismissed before, is skipped, so posting the same notice again returns an
     * equal list.
     */
    fun merge(pending: List<Incoming>, source: String, key: String, items: List<Candidate>, at: Long, dismissed: Set<String>): List<Incoming> {
        val present = pending.mapTo(mutableSetOf()) { it.hash }
        val added = items.mapNotNull { candidate ->
            val hash = hash(source + "\u0001" + fingerprint(candidate))
            if (hash in dismissed || !present.add(hash)) null
            else Incoming(cn.velsanix.planner.key(), source, key, hash, at, candidate)
        }
        return pending + added
    }

    fun accepted(source: String, sources: Set<String>): Boolean = source.isNotBlank() && source in sources
}
