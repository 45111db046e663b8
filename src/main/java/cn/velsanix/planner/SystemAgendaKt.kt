/*
 * Calendar access requires both read and write permission; any failure while checking counts as
 * denied.
 */
@file:JvmName("SystemAgendaKt")

package cn.velsanix.planner

import android.content.Context

fun granted(context: Context, permission: String) = runCatching { context.checkSelfPermission(permission) == 0 }.getOrDefault(false)
fun calendarAccess(context: Context) = granted(context, android.Manifest.permission.READ_CALENDAR) && granted(context, android.Manifest.permission.WRITE_CALENDAR)
