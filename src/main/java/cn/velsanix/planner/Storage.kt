/*
 * Declares the app-wide preferences DataStore and one shared Gson instance that also writes null
 * fields.
 */
package cn.velsanix.planner

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.GsonBuilder

internal val Context.data by preferencesDataStore(name = "preferences")

val json = GsonBuilder().serializeNulls().create()
