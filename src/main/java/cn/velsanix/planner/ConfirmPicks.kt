/*
 * Confirms each pick in the ledger against the seen batch and the preferences' target, then passes
 * the confirmed ids to keepPending and returns both.
 */
package cn.velsanix.planner

internal suspend fun confirmPicks(
    planner: Planner,
    picks: List<Pick>,
    space: String,
    seen: Batch,
    seenPrefs: Prefs,
): Pair<List<String>, Batch> {
    // Ids keep the order of picks; duplicates collapse only in the set.
    val keys = picks.map {
        planner.app.ledger.confirm(space, seen.id, it, seenPrefs.target).id
    }
    return keys to planner.keepPending(space, seen, keys.toSet())
}
