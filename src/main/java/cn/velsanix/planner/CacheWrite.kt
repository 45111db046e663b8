/*
 * Serializes a batch to JSON and caches it as a draft for the space.
 */
package cn.velsanix.planner

internal suspend fun cacheWrite(planner: Planner, space: String, value: Batch) {
    planner.app.store.cache(Draft(space, json.toJson(value)))
}
