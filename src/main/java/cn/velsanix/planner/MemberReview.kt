/*
 * Builds an availability snapshot for a candidate by merging busy times from the owner's stored
 * items with event instances read from one chosen device calendar, and strictly checks a JSON
 * reply of task-to-slot picks. snapshot always starts from local busy times, adds calendar
 * instances only when a calendar is configured and the candidate is valid, and on any failure
 * keeps the local result and marks it degraded. validatePicks throws on any deviation from the
 * expected shape.
 */
package cn.velsanix.planner

import android.content.ContentUris
import android.provider.CalendarContract
import cn.velsanix.planner.core.Candidate
import com.google.gson.JsonParser
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

object MemberReview {

    fun snapshot(app: ShishiApp, owner: String, value: Candidate, exclude: String?): Availability {
        val preferences = app.member.settings(owner)
        val items = app.store.all(owner).map { it.read() }
        // The item with the excluded id is left out, so an item being rescheduled does not block
        // its own new time.
        val busy = Schedule.busy(items.filter { it.id != exclude }).toMutableList()
        var degraded = false
        var note = "仅检查本机清单"
        val calendarId = preferences.calendarId
        // When this check fails, the local-only note stands and degraded stays false.
        if (calendarId != null && value.day() != null && value.validationError() == null) {
            runCatching {
                require(calendarAccess(app))
                // single throws when no writable calendar matches both the stored id and name, or
                // when several do, which sends control to onFailure.
                val calendar = app.agenda.writable().single { it.id == calendarId && it.name == preferences.calendarName }
                val zone = ZoneId.of(value.zoneId)
                val day = LocalDate.parse(value.day())
                val last = LocalDate.parse(value.endDate ?: value.day())
                // Spans longer than 31 days are rejected: first epoch day 100 with last 131
                // passes, with last 132 it fails.
                require(last.toEpochDay() - day.toEpochDay() <= 31)
                val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
                // The window runs from midnight one day before the first day to midnight two days
                // after the last day, in the candidate's zone, so events crossing either edge are
                // seen.
                ContentUris.appendId(uri, day.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())
                ContentUris.appendId(uri, last.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli())
                // Keys local items linked to this calendar by event id; associateBy keeps the last
                // item when two share one id.
                val own = items.filter { it.link?.calendar?.id == calendarId }.associateBy { requireNotNull(it.link).eventId }
                val result = ArrayList<BusyTime>()
                app.contentResolver.query(uri.build(), arrayOf(
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.ALL_DAY,
                    CalendarContract.Instances.RRULE,
                    CalendarContract.Instances.RDATE
                ), "calendar_id=?", arrayOf(calendarId.toString()), "begin ASC")!!.use { cursor ->
                    require(cursor.count <= 2000)
                    // More than 2000 rows fails the whole lookup before any row is read.
                    while (cursor.moveToNext()) {
                        val event = cursor.getLong(0)
                        val linked = own[event]
                        val all = cursor.getInt(3) == 1
                        // All-day instances are stored at UTC midnight; move them to the candidate's zone.
                        fun point(column: Int): Long {
                            val raw = cursor.getLong(column)
                            // For all-day rows, a UTC-midnight value becomes midnight of the same
                            // date in the zone, so at UTC+8 it moves eight hours earlier.
                            return if (!all) raw else Instant.ofEpochMilli(raw).atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
                        }
                        // Skip events that mirror an unfinished local item with the same interval.
                        if (linked == null || linked.value.localInterval() != (point(1) to point(2)) || linked.done) result += BusyTime(
                            point(1), point(2), "所选日历安排", "ext:$event",
                            !cursor.getString(4).isNullOrBlank() || !cursor.getString(5).isNullOrBlank()
                        )
                    }
                }
                note = "本机清单及 ${calendar.name} 可见时段"
                // The list sorted by start, end, then key is the block's value and is added to
                // busy in onSuccess.
                result.sortedWith(compareBy({ it.start }, { it.end }, { it.key }))
            }.onFailure {
                // Any exception lands here, including failed require checks, a failed single and a
                // null cursor.
                degraded = true
                note = "仅检查本机清单，所选日历不可见、时间范围过大或权限已变化"
            }.onSuccess { busy += it }
        }
        // Every item id is paired with its revision as read here, the excluded item included.
        return Availability(value, exclude, busy, note, calendarId, items.map { it.id to it.revision }, degraded)
    }

    fun validatePicks(response: String, allowed: Set<Pair<Int, Int>>): List<Pair<Int, Int>> {
        val ai = JsonParser.parseString(response).asJsonObject
        // The version must be a JSON number whose text is exactly 1, so 1.0 or the string "1"
        // fails.
        require(ai.keySet() == setOf("version", "picks") && ai["version"].asJsonPrimitive.isNumber && ai["version"].asString == "1")
        val tasks = LinkedHashSet<Int>()
        val slots = LinkedHashSet<Int>()
        val picks = ai["picks"].asJsonArray
        // An empty picks array yields an empty list.
        require(picks.size() <= 32)
        return picks.map {
            val advice = it.asJsonObject
            require(advice.keySet() == setOf("task", "slot"))
            fun number(name: String): Int {
                require(advice[name].asJsonPrimitive.isNumber)
                val raw = advice[name].asString
                // toInt throws on values such as 2.5 or ones beyond Int range, rejecting the whole
                // reply.
                val value = raw.toInt()
                require(value in 1..999)
                return value
            }
            val task = number("task")
            val slot = number("slot")
            // Each task and each slot may be picked only once.
            require(task to slot in allowed && tasks.add(task) && slots.add(slot))
            task to slot
        }
    }
}
