/*
 * Stores and reads planner data in three SQLite tables (items, operations and drafts) through a
 * RoomDatabase, with rows scoped by an owner string. Every method gets a connection through
 * DBUtil.performBlocking. Writes pass isReadOnly=false and ask for a transaction, and reads pass
 * isReadOnly=true without one. Single-row inserts go through the three insert adapters. put,
 * remove, migrateGuest and forget run the inherited Journal logic so that all of its steps share
 * one transaction. Each query prepares a statement, binds arguments starting at index 1, steps
 * through the rows and closes the statement in finally, even when reading throws.
 */
package cn.velsanix.planner

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class Journal_Impl(
  private val __db: RoomDatabase,
) : Journal() {
  /**
   * Each adapter issues INSERT OR REPLACE, so an insert that hits a key conflict overwrites the
   * existing row instead of failing.
   */
  private val __insertAdapterOfStored: EntityInsertAdapter<Stored> = StoredInsertAdapter()

  private val __insertAdapterOfOperation: EntityInsertAdapter<Operation> = OperationInsertAdapter()

  private val __insertAdapterOfDraft: EntityInsertAdapter<Draft> = DraftInsertAdapter()

  /**
   * Inserts or overwrites one items row in its own write transaction.
   */
  public override fun save(row: Stored) {
    DBUtil.performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfStored.insert(_connection, row)
    }
  }

  public override fun note(op: Operation) {
    DBUtil.performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfOperation.insert(_connection, op)
    }
  }

  public override fun cache(row: Draft) {
    DBUtil.performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfDraft.insert(_connection, row)
    }
  }

  // Runs the inherited implementation inside a write transaction
  public override fun put(item: Item) {
    DBUtil.performBlocking(__db, false, true) { _: SQLiteConnection ->
      super@Journal_Impl.put(item)
    }
  }

  /**
   * Like put, everything the inherited remove does either commits together or rolls back together.
   */
  public override fun remove(item: Item) {
    DBUtil.performBlocking(__db, false, true) { _: SQLiteConnection ->
      super@Journal_Impl.remove(item)
    }
  }

  /**
   * Wraps the inherited migration so that a failure partway leaves no partial owner change behind.
   */
  public override fun migrateGuest(toOwner: String) {
    DBUtil.performBlocking(__db, false, true) { _: SQLiteConnection ->
      super@Journal_Impl.migrateGuest(toOwner)
    }
  }

  public override fun forget(owner: String) {
    DBUtil.performBlocking(__db, false, true) { _: SQLiteConnection ->
      super@Journal_Impl.forget(owner)
    }
  }

  /**
   * Returns the owner's items newest first by rowid, or an empty list when the owner has none.
   */
  public override fun all(owner: String): List<Stored> {
    val _sql: String = "SELECT * FROM items WHERE owner=? ORDER BY rowid DESC"
    return DBUtil.performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Columns are looked up by name because of SELECT *, and the lookup throws if a column is
        // missing.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _result: MutableList<Stored> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stored
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          _item = Stored(_tmpId,_tmpOwner,_tmpContent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the first matching row, and returns null when owner and id do not match together.
   */
  public override fun one(owner: String, id: String): Stored? {
    val _sql: String = "SELECT * FROM items WHERE owner=? AND id=?"
    return DBUtil.performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _result: Stored?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          _result = Stored(_tmpId,_tmpOwner,_tmpContent)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when the owner has no draft row and when its content is NULL, so callers
   * cannot tell the two apart.
   */
  public override fun draft(owner: String): String? {
    val _sql: String = "SELECT content FROM drafts WHERE owner=?"
    return DBUtil.performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches id across all owners, unlike one and drop, which also require the owner.
   */
  public override fun exists(id: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM items WHERE id=?)"
    return DBUtil.performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // EXISTS yields 0 or 1, so any nonzero value means true.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the owner's draft, and does nothing if there is none.
   */
  public override fun discard(owner: String) {
    val _sql: String = "DELETE FROM drafts WHERE owner=?"
    DBUtil.performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // One step runs the DELETE, and the row count is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes an item only when both owner and id match.
   */
  public override fun drop(owner: String, id: String) {
    val _sql: String = "DELETE FROM items WHERE owner=? AND id=?"
    DBUtil.performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reassigns every operation from fromOwner to toOwner, for example change("a", "b") turns all
   * owner "a" rows into "b".
   */
  public override fun change(fromOwner: String, toOwner: String) {
    val _sql: String = "UPDATE operations SET owner=? WHERE owner=?"
    DBUtil.performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // toOwner fills the SET placeholder first and fromOwner fills the WHERE placeholder
        // second, so swapping these binds would reverse the move.
        _stmt.bindText(_argIndex, toOwner)
        _argIndex = 2
        _stmt.bindText(_argIndex, fromOwner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all operations for the owner.
   */
  public override fun purge(owner: String) {
    val _sql: String = "DELETE FROM operations WHERE owner=?"
    DBUtil.performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all items for the owner.
   */
  public override fun erase(owner: String) {
    val _sql: String = "DELETE FROM items WHERE owner=?"
    DBUtil.performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room's DBUtil facade as Kotlin sees it: performBlocking is a top-level function of
   * androidx.room.util, which Java reaches as DBUtil.performBlocking.
   */
  private object DBUtil {
    fun <R> performBlocking(db: RoomDatabase, isReadOnly: Boolean, inTransaction: Boolean, block: (SQLiteConnection) -> R): R =
      androidx.room.util.performBlocking(db, isReadOnly, inTransaction, block)
  }

  public companion object {
    /**
     * No type converters are needed, because every column is bound as text or long.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
