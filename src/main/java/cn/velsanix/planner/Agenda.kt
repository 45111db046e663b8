/*
 * Abstracts an external calendar: it lists writable targets and matches, writes, deletes and sets
 * alarms on events that a Link refers to.
 */
package cn.velsanix.planner

import java.security.NoSuchAlgorithmException

interface Agenda {
    fun writable(): List<Target>

    @Throws(Uncertain::class, NoSuchAlgorithmException::class)
    fun matches(link: Link): Boolean

    @Throws(NotWritten::class, Uncertain::class, NoSuchAlgorithmException::class)
    fun write(item: Item): Link

    @Throws(Uncertain::class, NoSuchAlgorithmException::class)
    fun delete(link: Link)

    /**
     * Alarm minutes may be null, and the result is a possibly new Link.
     */
    @Throws(NotWritten::class, Uncertain::class, NoSuchAlgorithmException::class)
    fun alarm(link: Link, minutes: Int?): Link
}
