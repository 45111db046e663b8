/*
 * Stands in for the device's calendar provider (CalendarContract.AUTHORITY), which Robolectric
 * lacks: a ContentProvider over an in-memory SQLite database holding just the Calendars, Events,
 * Reminders and Instances calls that SystemAgenda and MemberReview make. Events are stored and
 * read back by id or by selection with ? arguments; updates and deletes honour their selection and
 * return the rows they touched; an app's delete marks the event DELETED, as a synced calendar does
 * until its next sync. Instances lists the events of the path's begin/end window without expanding
 * recurrence rules. Like the real provider it refuses callers without READ_CALENDAR /
 * WRITE_CALENDAR. install() registers a fresh one with Robolectric holding one writable calendar,
 * as a device has; calendar() adds another, e.g. one that allows no reminders.
 */
package cn.velsanix.planner.stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

class CalendarStandIn : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper
    private val db get() = helper.writableDatabase

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, account_name TEXT, account_type TEXT, ownerAccount TEXT, calendar_access_level INTEGER NOT NULL DEFAULT 700, sync_events INTEGER NOT NULL DEFAULT 1, visible INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, allowedReminders TEXT, maxReminders INTEGER NOT NULL DEFAULT 5)")
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, eventLocation TEXT, description TEXT, rrule TEXT, rdate TEXT, exdate TEXT, eventStatus INTEGER, organizer TEXT, deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, minutes INTEGER NOT NULL DEFAULT -1, method INTEGER NOT NULL DEFAULT 0)")
            }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    /**
     * Adds a calendar the way the device's account sync would, bypassing the permission checks
     * apps face; alerts false gives one that allows no reminders.
     */
    fun calendar(name: String, account: String = "本机", alerts: Boolean = true): Long = db.insertOrThrow("calendars", null, ContentValues().apply {
        put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
        put(CalendarContract.Calendars.ACCOUNT_NAME, account)
        put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        put(CalendarContract.Calendars.OWNER_ACCOUNT, account)
        put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        put(CalendarContract.Calendars.ALLOWED_REMINDERS, if (alerts) "0,1,2" else "")
        put(CalendarContract.Calendars.MAX_REMINDERS, if (alerts) 5 else 0)
    })

    private fun allowed(permission: String) {
        if (context!!.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("Permission Denial: requires $permission")
    }

    private fun match(uri: Uri) = MATCHER.match(uri).also { if (it < 0) throw IllegalArgumentException("Unknown URL $uri") }
    private fun table(code: Int) = TABLES[code / 2]
    /** The id of a .../# uri narrows the caller's selection; its arguments follow the id. */
    private fun where(code: Int, uri: Uri, selection: String?) = if (code % 2 == 1) "_id=?" + selection?.let { " AND ($it)" }.orEmpty() else selection
    private fun args(code: Int, uri: Uri, args: Array<out String>?) = if (code % 2 == 1) arrayOf(ContentUris.parseId(uri).toString()) + args.orEmpty() else args
    private fun syncAdapter(uri: Uri) = uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)
    private fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        allowed(Manifest.permission.READ_CALENDAR)
        val code = match(uri)
        if (code == INSTANCES) return instances(uri, projection, selection, selectionArgs, sortOrder)
        return db.query(table(code), projection, where(code, uri, selection), args(code, uri, selectionArgs), null, null, sortOrder)
    }

    /**
     * Instances of every undeleted event that overlaps the window [begin, end] given as the last
     * two path segments; a recurring event yields only its first occurrence.
     */
    private fun instances(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (begin, end) = uri.pathSegments.takeLast(2).map(String::toLong)
        val rows = "SELECT _id AS _id, _id AS event_id, calendar_id, title, dtstart AS begin, COALESCE(dtend, dtstart) AS \"end\", allDay, eventTimezone, rrule, rdate, exdate, eventStatus FROM events WHERE deleted=0 AND dtstart<=? AND COALESCE(dtend, dtstart)>=?"
        val columns = projection?.joinToString(", ") { if (it == CalendarContract.Instances.END) "\"end\"" else it } ?: "*"
        val sql = "SELECT $columns FROM ($rows)" + selection?.let { " WHERE ($it)" }.orEmpty() + sortOrder?.let { " ORDER BY $it" }.orEmpty()
        return db.rawQuery(sql, arrayOf(end.toString(), begin.toString()) + selectionArgs.orEmpty())
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        allowed(Manifest.permission.WRITE_CALENDAR)
        val code = match(uri)
        val row = ContentValues(values ?: ContentValues())
        when (code) {
            EVENTS -> {
                // The same fields the real provider insists on for a new event.
                require(row.getAsLong(CalendarContract.Events.CALENDAR_ID)?.let { exists("calendars", it) } == true) { "New events must specify a valid calendar id" }
                requireNotNull(row.getAsLong(CalendarContract.Events.DTSTART)) { "DTSTART cannot be empty." }
                requireNotNull(row.getAsString(CalendarContract.Events.EVENT_TIMEZONE)) { "EVENT_TIMEZONE cannot be empty." }
                requireNotNull(row.getAsLong(CalendarContract.Events.DTEND)) { "DTEND cannot be empty." }
                if (!syncAdapter(uri)) row.put(CalendarContract.Events.DIRTY, 1)
            }
            REMINDERS -> require(row.getAsLong(CalendarContract.Reminders.EVENT_ID)?.let { exists("events", it) } == true) { "Reminders must name an existing event" }
            else -> throw IllegalArgumentException("Cannot insert into URL $uri")
        }
        val id = db.insertOrThrow(table(code), null, row)
        changed(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    private fun exists(table: String, id: Long) = db.rawQuery("SELECT 1 FROM $table WHERE _id=?", arrayOf(id.toString())).use { it.moveToFirst() }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        allowed(Manifest.permission.WRITE_CALENDAR)
        val code = match(uri)
        if (code == INSTANCES) throw UnsupportedOperationException("Cannot update URL $uri")
        val row = ContentValues(values ?: ContentValues())
        if (code / 2 == EVENTS / 2 && !syncAdapter(uri)) row.put(CalendarContract.Events.DIRTY, 1)
        return db.update(table(code), row, where(code, uri, selection), args(code, uri, selectionArgs)).also { if (it > 0) changed(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        allowed(Manifest.permission.WRITE_CALENDAR)
        val code = match(uri)
        if (code == INSTANCES) throw UnsupportedOperationException("Cannot delete URL $uri")
        val where = where(code, uri, selection)
        val args = args(code, uri, selectionArgs)
        // An app's delete only flags the event until a sync adapter removes it.
        val count = if (code / 2 == EVENTS / 2 && !syncAdapter(uri)) db.update("events", ContentValues().apply {
            put(CalendarContract.Events.DELETED, 1)
            put(CalendarContract.Events.DIRTY, 1)
        }, where, args) else db.delete(table(code), where, args)
        if (count > 0) changed(uri)
        return count
    }

    override fun getType(uri: Uri): String? = when (MATCHER.match(uri)) {
        EVENTS -> "vnd.android.cursor.dir/event"
        EVENTS + 1 -> "vnd.android.cursor.item/event"
        REMINDERS -> "vnd.android.cursor.dir/reminder"
        REMINDERS + 1 -> "vnd.android.cursor.item/reminder"
        else -> null
    }

    companion object {
        // Even codes name a table, the next odd code one row of it by id.
        private const val CALENDARS = 0
        private const val EVENTS = 2
        private const val REMINDERS = 4
        private const val INSTANCES = 6
        private val TABLES = listOf("calendars", "events", "reminders")
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            TABLES.forEachIndexed { i, name ->
                addURI(CalendarContract.AUTHORITY, name, 2 * i)
                addURI(CalendarContract.AUTHORITY, "$name/#", 2 * i + 1)
            }
            addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES)
        }

        /** The writable calendar a fresh device offers. */
        const val NAME = "我的日历"
        const val ACCOUNT = "本机"

        /**
         * Registers a fresh stand-in with Robolectric for this test, holding one writable calendar
         * named NAME on ACCOUNT. Call it before the activity starts.
         */
        fun install(): CalendarStandIn = Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY).apply {
            calendar(NAME, ACCOUNT)
        }
    }
}
