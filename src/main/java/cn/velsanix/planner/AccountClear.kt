/*
 * Removes a user's entries from the store first, then from member records.
 */
package cn.velsanix.planner

internal suspend fun accountClear(planner: Planner, user: Session) {
    planner.app.store.forget(user.userId)
    planner.app.member.forget(user.userId)
}
