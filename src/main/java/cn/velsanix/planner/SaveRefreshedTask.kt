/*
 * Suspends while the app vault saves the given refreshed session.
 */
package cn.velsanix.planner

class SaveRefreshedTask(private val planner: Planner, private val refreshed: Session) {
    suspend operator fun invoke() { planner.app.vault.save(refreshed) }
}
