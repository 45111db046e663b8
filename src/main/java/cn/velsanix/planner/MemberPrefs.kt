/*
 * Holds per-member capture, source, digest and calendar selection preferences.
 */
package cn.velsanix.planner

data class MemberPrefs(
    val capture: Boolean = false,
    val sources: Set<String> = emptySet(),
    val digest: DigestSettings = DigestSettings(),
    val calendarId: Long? = null,
    val calendarName: String? = null,
)
