/*
 * Keeps one Prefs object per owner as a JSON string in the shared preferences DataStore, keyed by
 * the owner string itself.
 */
package cn.velsanix.planner

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class Settings(private val c: Context) {

    suspend fun load(owner: String): Prefs {
        // Reads only the current snapshot; a missing key or a JSON null yields a default Prefs.
        val raw = c.data.data.first()[stringPreferencesKey(owner)] ?: return Prefs()
        return json.fromJson(raw, Prefs::class.java) ?: Prefs()
    }

    suspend fun update(owner: String, value: Prefs) {
        // Replaces the whole stored object for this owner rather than merging individual fields.
        c.data.edit { it[stringPreferencesKey(owner)] = json.toJson(value) }
    }

    suspend fun clear(owner: String) {
        c.data.edit { it.remove(stringPreferencesKey(owner)) }
    }
}
