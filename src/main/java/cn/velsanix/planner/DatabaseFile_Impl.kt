/*
 * DatabaseFile as Room's compiler would generate it: Room.databaseBuilder finds this class by its
 * name. The open delegate creates, drops and checks the items, operations and drafts tables, whose
 * columns match the three insert adapters and the queries in Journal_Impl. A file whose tables
 * differ from these fails validation instead of being read. journal() hands out one Journal_Impl
 * for the database's lifetime.
 */
package cn.velsanix.planner

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room reaches the tables through this class. It builds the open delegate that creates, drops,
 * migrates and checks the schema, an invalidation tracker over the items, operations and drafts
 * tables, and the Journal these tables are read through. On a fresh file createAllTables runs. On
 * a version 1 file, DatabaseFile.upgrade runs between onPreMigrate and onPostMigrate, and
 * onValidateSchema then checks the result. The same three table names feed the tracker and
 * clearAllTables, so a new table has to be added in every place.
 */
@Suppress("UNCHECKED_CAST", "ClassName")
public class DatabaseFile_Impl : DatabaseFile() {
  /**
   * Built on the first journal() call and then reused, so every caller shares one Journal_Impl
   * bound to this database.
   */
  private val _journal: Lazy<Journal> = lazy {
    Journal_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // VERSION (2) is checked against the file's user version to decide between create, migrate or
    // plain open. The same hash is passed as both the current and the legacy identity, so only
    // this schema's hash is accepted.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(VERSION, IDENTITY_HASH, IDENTITY_HASH) {
      // Runs only on a fresh file. The items table has no constant of its own because version 1
      // already had it and no migration recreates it.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `items` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL(OPERATIONS)
        connection.execSQL(DRAFTS)
        // Room's bookkeeping table. Row 42 carries the identity hash that later opens compare
        // against.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      // Leaves room_master_table in place; a later createAllTables overwrites its row with INSERT
      // OR REPLACE.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `items`")
        connection.execSQL("DROP TABLE IF EXISTS `operations`")
        connection.execSQL("DROP TABLE IF EXISTS `drafts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on each open, so observers of the three tables see later writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears any full-text sync triggers before DatabaseFile.upgrade runs. None of these tables
      // is a full-text table, so in practice this finds nothing.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      /**
       * Compares each table as found in the file with the columns the entities need; the first
       * difference is reported with both descriptions.
       */
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // In TableInfo.Column the fourth argument is the column's position in the primary key: 1
        // for id, and 0 for any column outside the key.
        val _columnsItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoItems: TableInfo = TableInfo("items", _columnsItems, mutableSetOf(), mutableSetOf())
        // Reads the columns as the file actually has them. A missing table reads as empty and so
        // fails the comparison.
        val _existingItems: TableInfo = read(connection, "items")
        // Equality covers names, types, nullability and key positions. A column added outside this
        // schema, for example, makes the file fail.
        if (!_infoItems.equals(_existingItems)) {
          return RoomOpenDelegate.ValidationResult(false, "items(cn.velsanix.planner.Stored).\n Expected:\n" + _infoItems + "\n Found:\n" + _existingItems)
        }
        val _columnsOperations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOperations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoOperations: TableInfo = TableInfo("operations", _columnsOperations, mutableSetOf(), mutableSetOf())
        val _existingOperations: TableInfo = read(connection, "operations")
        if (!_infoOperations.equals(_existingOperations)) {
          return RoomOpenDelegate.ValidationResult(false, "operations(cn.velsanix.planner.Operation).\n Expected:\n" + _infoOperations + "\n Found:\n" + _existingOperations)
        }
        val _columnsDrafts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDrafts.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoDrafts: TableInfo = TableInfo("drafts", _columnsDrafts, mutableSetOf(), mutableSetOf())
        val _existingDrafts: TableInfo = read(connection, "drafts")
        if (!_infoDrafts.equals(_existingDrafts)) {
          return RoomOpenDelegate.ValidationResult(false, "drafts(cn.velsanix.planner.Draft).\n Expected:\n" + _infoDrafts + "\n Found:\n" + _existingDrafts)
        }
        // Reached only when all three tables match, so a partially migrated file is never
        // accepted.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No view or shadow tables, so a write is reported only under its own table's name.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "items", "operations", "drafts")
  }

  public override fun clearAllTables() {
    // False tells Room there are no foreign keys, so rows are deleted table by table without a key
    // check.
    super.performClear(false, "items", "operations", "drafts")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Whatever converters Journal_Impl lists must be supplied to the builder before journal() is
    // first used.
    _typeConvertersMap.put(Journal::class, Journal_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * Empty because the only migration is the hand-written DatabaseFile.upgrade.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Forces the lazy value, so the first call constructs the Journal_Impl and later calls return
   * that same instance.
   */
  public override fun journal(): Journal = _journal.value

  private companion object {
    /**
     * Written into room_master_table when the file is created and checked on every open, so a
     * file made for another schema is refused.
     */
    const val IDENTITY_HASH = "731fc5f3bade5c3b9b94a8c2ec66ba29"
  }
}
