/*
 * Holds the app's shared services as lazy singletons, each built from the application on first
 * access.
 */
package cn.velsanix.planner

import android.app.Application
import androidx.room.Room

class ShishiApp : Application() {
    /**
     * Registers DatabaseFile.upgrade as a migration and keeps only the journal from the built
     * database.
     */
    val store: Journal by lazy {
        Room.databaseBuilder(this, DatabaseFile::class.java, "planner.db")
            .addMigrations(DatabaseFile.upgrade)
            .build()
            .journal()
    }

    val vault: Vault by lazy {
        Vault(this)
    }

    val member: Membership by lazy {
        Membership(this)
    }

    val alarms: DeviceAlarms by lazy {
        DeviceAlarms(this)
    }

    val agenda: SystemAgenda by lazy {
        SystemAgenda(this)
    }

    /**
     * First access also creates store, agenda and alarms, since Ledger needs all three.
     */
    internal val ledger: Ledger by lazy {
        Ledger(store, agenda, alarms)
    }
}
