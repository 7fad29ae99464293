/*
 * Reads, writes and removes one token under the key "token" in the "session" preferences; writes
 * use commit, which waits for the disk.
 */
package world.earthbet.android.data

import android.content.Context

/** Jeton de session, gardé dans le stockage privé de l'app. Appels bloquants : à faire sur IO. */
class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString("token", null)

    fun save(token: String) {
        // A failed write throws IllegalStateException with this message.
        check(prefs.edit().putString("token", token).commit()) { "Session non enregistrée. Réessaie." }
    }

    fun clear() {
        prefs.edit().remove("token").commit()
    }
}
