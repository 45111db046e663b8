/*
 * Mirrors planner items into the system calendar through CalendarContract and guards every later
 * change against edits made elsewhere. write inserts or updates an event, reads it back and
 * returns a Link with a digest of its columns, this installation's id and any tracked reminder.
 * matches, predicate, alarm and delete re-read the event before acting, so they change it only
 * while it still matches that Link. Anything that can't be confirmed throws Uncertain, while
 * refusals the user can act on throw NotWritten.
 */
package cn.velsanix.planner

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import java.security.MessageDigest

class SystemAgenda(private val context: Context) : Agenda {
    private val cr = context.contentResolver
    /**
     * Generated once per install by key(), then reused from preferences, so Links made on another
     * install never match.
     */
    private val device by lazy { context.getSharedPreferences("installation", Context.MODE_PRIVATE).run { getString("id", null) ?: key().also { edit().putString("id", it).apply() } } }
    /**
     * Order matters: snapshot reads by index, index 0 must be the calendar id, the last must be
     * DELETED, and write compares indices 1 to 7.
     */
    private val fields = arrayOf(
        CalendarContract.Events.CALENDAR_ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.EVENT_TIMEZONE,
        CalendarContract.Events.EVENT_LOCATION,
        CalendarContract.Events.DESCRIPTION,
        CalendarContract.Events.RRULE,
        CalendarContract.Events.RDATE,
        CalendarContract.Events.EXDATE,
        CalendarContract.Events.STATUS,
        CalendarContract.Events.ORGANIZER,
        CalendarContract.Events.DELETED,
    )

    /**
     * Only calendars where this app may add events are offered, and write refuses any target not
     * in this list.
     */
    override fun writable(): List<Target> {
        if (!calendarAccess(context)) return emptyList()
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ALLOWED_REMINDERS,
            CalendarContract.Calendars.MAX_REMINDERS,
        )
        // The access level arrives as a bound argument, so contributor, editor, owner and root all
        // pass.
        val selection = "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=? AND ${CalendarContract.Calendars.SYNC_EVENTS}=1 AND ${CalendarContract.Calendars.DELETED}=0"
        return cr.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, arrayOf("${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}"), null)?.use { c ->
            buildList {
                while (c.moveToNext()) {
                    val allowed = c.getString(3).orEmpty().split(',').map(String::trim)
                    // alerts is true only if the calendar allows at least one reminder and lists
                    // the alert method, e.g. an allowed list of "0,1,2" passes.
                    add(Target(c.getLong(0), "${c.getString(1)} · ${c.getString(2)}", c.getInt(4) > 0 && CalendarContract.Reminders.METHOD_ALERT.toString() in allowed))
                }
            }
        }.orEmpty()
    }

    /**
     * Returns null if the event is gone, has moved to another calendar or is flagged deleted;
     * otherwise every column is read as a nullable string.
     */
    private fun snapshot(target: Target, event: Long): List<String?>? = cr.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event), fields, null, null, null)?.use { c ->
        if (!c.moveToFirst() || c.getLong(0) != target.id || c.getInt(fields.lastIndex) != 0) return null
        fields.indices.map { c.getString(it) }
    }
    private fun digest(values: List<String?>) = MessageDigest.getInstance("SHA-256").digest(json.toJson(values).toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * A null cursor throws Uncertain rather than yielding an empty map, so callers can't mistake a
     * failed query for having no reminders.
     */
    private fun reminderRows(event: Long): Map<Long, Pair<Int, Int>> = cr.query(CalendarContract.Reminders.CONTENT_URI, arrayOf(CalendarContract.Reminders._ID, CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD), "${CalendarContract.Reminders.EVENT_ID}=?", arrayOf(event.toString()), null)?.use { c ->
        buildMap { while (c.moveToNext()) put(c.getLong(0), c.getInt(1) to c.getInt(2)) }
    } ?: throw Uncertain()

    /**
     * With a tracked reminder, that row must still exist with the same minutes and the alert
     * method. A failing reminder query throws rather than returning false.
     */
    override fun matches(link: Link): Boolean {
        if (link.device != device || !calendarAccess(context)) return false
        val current = snapshot(link.calendar, link.eventId) ?: return false
        if (digest(current) != link.digest) return false
        val alarmId = link.alarmId ?: return true
        val reminders = reminderRows(link.eventId)
        return reminders[alarmId] == (link.minutes to CalendarContract.Reminders.METHOD_ALERT)
    }

    // Builds a selection that only matches the event while every column still holds the snapshotted value.
    private fun predicate(link: Link): Pair<String, Array<String>> {
        val current = snapshot(link.calendar, link.eventId) ?: throw Uncertain()
        if (digest(current) != link.digest || !matches(link)) throw Uncertain()
        // Null columns use IS NULL with no placeholder, so the args keep count: with a null RRULE
        // the SQL holds "rrule IS NULL" and that value is left out of the list, which starts with
        // the event id.
        val sql = "${CalendarContract.Events._ID}=? AND " + fields.indices.joinToString(" AND ") { "${fields[it]}${if (current[it] == null) " IS NULL" else "=?"}" }
        return sql to (listOf(link.eventId.toString()) + current.filterNotNull()).toTypedArray()
    }

    override fun write(item: Item): Link {
        val target = requireNotNull(item.target)
        val value = item.value
        // Target equality covers id, name and alerts, so a renamed or changed calendar also fails
        // here.
        if (!value.canCalendar() || target !in writable()) throw NotWritten("请重新核对时间和日历")
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, target.id)
            put(CalendarContract.Events.TITLE, value.title)
            put(CalendarContract.Events.DTSTART, value.beginMillis())
            put(CalendarContract.Events.DTEND, value.endMillis())
            put(CalendarContract.Events.EVENT_TIMEZONE, if (value.allDay) "UTC" else value.zoneId)
            put(CalendarContract.Events.ALL_DAY, if (value.allDay) 1 else 0)
            put(CalendarContract.Events.EVENT_LOCATION, value.location)
            put(CalendarContract.Events.DESCRIPTION, value.notes)
        }
        // An existing link updates only through predicate, so exactly one untouched row must
        // change, or the write fails.
        val id = item.link?.run {
            val (sql, args) = predicate(this)
            if (cr.update(CalendarContract.Events.CONTENT_URI, values, sql, args) != 1) throw Uncertain()
            eventId
        } ?: cr.insert(CalendarContract.Events.CONTENT_URI, values)?.let { ContentUris.parseId(it).takeIf { v -> v > 0 } } ?: throw Uncertain()
        // Reading the row back catches a provider that silently dropped or altered values; null
        // and empty location or notes count as equal.
        val current = snapshot(target, id) ?: throw Uncertain()
        if (current.getOrNull(1) != value.title
            || current.getOrNull(2) != value.beginMillis().toString()
            || current.getOrNull(3) != value.endMillis().toString()
            || current.getOrNull(4) != (if (value.allDay) "1" else "0")
            || current.getOrNull(5) != (if (value.allDay) "UTC" else value.zoneId)
            || current.getOrNull(6).orEmpty() != value.location.orEmpty()
            || current.getOrNull(7).orEmpty() != value.notes.orEmpty()) throw Uncertain()
        // The digest comes from the stored row, not the requested values, and the reminder fields
        // carry over unchanged.
        return Link(target, id, digest(current), device, item.link?.alarmId, item.link?.minutes)
    }

    override fun alarm(link: Link, minutes: Int?): Link {
        if (!matches(link)) throw Uncertain()
        val oldId = link.alarmId
        val rows = reminderRows(link.eventId)
        val values = ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, link.eventId)
            put(CalendarContract.Reminders.MINUTES, minutes)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        // Clearing with no tracked reminder deletes nothing and simply returns a link without one.
        val alarmId = if (minutes == null) {
            if (oldId != null && cr.delete(ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, oldId), null, null) != 1) throw Uncertain()
            null
        } else {
            if (!link.calendar.alerts) throw NotWritten("此日历不支持提醒")
            if (oldId != null) {
                if (cr.update(ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, oldId), values, null, null) != 1) throw Uncertain()
                oldId
            } else {
                // A new reminder is added only when the event has none, so reminders the user set
                // elsewhere are never taken over.
                if (rows.isNotEmpty()) throw NotWritten("事件已有其他提醒，请在系统日历中核对")
                cr.insert(CalendarContract.Reminders.CONTENT_URI, values)?.let(ContentUris::parseId) ?: throw Uncertain()
            }
        }
        val updated = link.copy(alarmId = alarmId, minutes = minutes)
        // matches skips the reminder check once alarmId is null, so clearing also confirms the old
        // row is really gone.
        if (!matches(updated) || (minutes == null && reminderRows(link.eventId).containsKey(oldId))) throw Uncertain()
        return updated
    }

    override fun delete(link: Link) {
        val (sql, args) = predicate(link)
        // A row still present with DELETED set also counts as gone, because snapshot returns null
        // for it.
        if (cr.delete(CalendarContract.Events.CONTENT_URI, sql, args) != 1 || snapshot(link.calendar, link.eventId) != null) throw Uncertain()
    }
}

/*
 * Calendar access requires both read and write permission; any failure while checking counts as
 * denied.
 */
fun granted(context: Context, permission: String) = runCatching { context.checkSelfPermission(permission) == 0 }.getOrDefault(false)
fun calendarAccess(context: Context) = granted(context, android.Manifest.permission.READ_CALENDAR) && granted(context, android.Manifest.permission.WRITE_CALENDAR)
