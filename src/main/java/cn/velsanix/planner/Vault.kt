/*
 * Keeps the signed-in session on this device, as JSON in the app's private preferences. read gives
 * null when nothing was saved or the saved text can't be read back, and save(null) removes it, so
 * the next start opens the guest space.
 */
package cn.velsanix.planner

import android.content.Context
import androidx.core.content.edit

class Vault(app: Context) {
    private val sp = app.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun read(): Session? = runCatching { json.fromJson(sp.getString("session", null), Session::class.java) }.getOrNull()

    /**
     * commit rather than apply, so the session is on disk before the caller moves on.
     */
    fun save(session: Session?) {
        sp.edit(commit = true) { if (session == null) remove("session") else putString("session", json.toJson(session)) }
    }
}
