/*
 * Implements Book over abstract row storage: each item is serialized with json.toJson into a
 * Stored row keyed by owner and id, and every put or remove also records an Operation through
 * note. Subclasses supply the storage primitives, while migrateGuest and forget combine them for
 * changes that cover a whole owner.
 */
package cn.velsanix.planner

abstract class Journal : Book {
    abstract fun one(owner: String, id: String): Stored?
    abstract fun all(owner: String): List<Stored>
    abstract fun save(row: Stored)
    abstract fun drop(owner: String, id: String)
    abstract fun exists(id: String): Boolean
    abstract fun note(op: Operation)
    abstract fun cache(row: Draft)
    abstract fun draft(owner: String): String?
    abstract fun change(fromOwner: String, toOwner: String)
    abstract fun purge(owner: String)
    abstract fun erase(owner: String)
    abstract fun discard(owner: String)

    override fun get(owner: String, id: String) = one(owner, id)?.read()
    /**
     * put rejects a new row whose id already exists by throwing IllegalStateException, before
     * anything is saved or noted.
     */
    override fun put(item: Item) {
        val old = one(item.owner, item.id)
        // an id already stored under another owner must not be reused
        if (old == null && exists(item.id)) error("Check failed.")
        save(Stored(item.id, item.owner, json.toJson(item)))
        note(Operation(item.operation, item.owner, item.id, item.state.name, System.currentTimeMillis()))
    }
    override fun remove(item: Item) {
        drop(item.owner, item.id)
        // A removal logs a newly generated key rather than item.operation, with the state REMOVED.
        note(Operation(key(), item.owner, item.id, "REMOVED", System.currentTimeMillis()))
    }
    open fun migrateGuest(toOwner: String) {
        require(toOwner != "guest")
        for (stored in all("guest")) save(stored.copy(owner = toOwner, content = json.toJson(stored.read().copy(owner = toOwner))))
        change("guest", toOwner)
    }

    open fun forget(owner: String) {
        erase(owner)
        purge(owner)
        discard(owner)
    }
}
