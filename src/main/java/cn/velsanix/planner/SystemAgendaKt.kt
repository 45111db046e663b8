/*
 * Calendar access requires both read and write permission; any failure while checking counts as
 * denied.
 */
@file:JvmName("SystemAgendaKt")

package cn.velsanix.planner

import android.content.Context

fun Context.granted(permission: String) = runCatching { checkSelfPermission(permission) == 0 }.getOrDefault(false)
fun Context.calendarAccess() = granted(android.Manifest.permission.READ_CALENDAR) && granted(android.Manifest.permission.WRITE_CALENDAR)
