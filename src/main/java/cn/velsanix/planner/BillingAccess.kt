/*
 * Looks up the user's access for an action through member records and the remote service.
 */
package cn.velsanix.planner

internal suspend fun billingAccess(planner: Planner, user: Session, action: String): Access =
    planner.app.member.query(user, action, planner.remote)
