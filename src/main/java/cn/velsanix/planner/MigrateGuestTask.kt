/*
 * Suspends while the app store runs migrateGuest for the given space.
 */
package cn.velsanix.planner

class MigrateGuestTask(private val planner: Planner, private val space: String) {
    suspend operator fun invoke() { planner.app.store.migrateGuest(space) }
}
