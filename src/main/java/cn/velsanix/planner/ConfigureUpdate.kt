/*
 * Saves new preferences for a space through the planner's settings.
 */
package cn.velsanix.planner

internal suspend fun configureUpdate(planner: Planner, space: String, value: Prefs) {
    planner.settings.update(space, value)
}
