/*
 * The app's Room database file: three tables, items, operations and drafts, all reached through
 * journal(). Version 1 held only the items table; upgrade brings such a file to version 2 by adding
 * the operation log and the draft cache, and leaves the stored items as they are.
 */
package cn.velsanix.planner

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

abstract class DatabaseFile : RoomDatabase() {
    abstract fun journal(): Journal

    companion object {
        const val VERSION = 2

        /**
         * The statements also serve createAllTables, so a migrated file and a new one end up with
         * the same schema.
         */
        internal const val OPERATIONS = "CREATE TABLE IF NOT EXISTS `operations` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `itemId` TEXT NOT NULL, `state` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))"
        internal const val DRAFTS = "CREATE TABLE IF NOT EXISTS `drafts` (`owner` TEXT NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`owner`))"

        val upgrade = object : Migration(1, VERSION) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL(OPERATIONS)
                connection.execSQL(DRAFTS)
            }
        }
    }
}
