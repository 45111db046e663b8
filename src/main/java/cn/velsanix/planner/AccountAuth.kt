/*
 * Sends an auth action to the remote service and returns the session it yields, if any.
 */
package cn.velsanix.planner

internal suspend fun accountAuth(
    planner: Planner,
    action: String,
    data: Map<String, String>,
    user: Session?,
): Session? {
    // A failed logout call is tolerated and yields no session.
    if (action == "logout") return runCatching { planner.remote.auth(action, data, user) }.getOrNull()
    // Other actions let remote failures reach the caller.
    return planner.remote.auth(action, data, user)
}
