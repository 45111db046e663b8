/*
 * Pairs a suggested lead time, counted in minutes, with a text reason for it.
 */
package cn.velsanix.planner.core

data class ReminderSuggestion(
    val minutesBefore: Int,
    val reason: String,
)
