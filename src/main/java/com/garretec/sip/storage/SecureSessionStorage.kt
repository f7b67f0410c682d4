/*
 * Keeps the login session in encrypted shared preferences. The token is stored both on its own and
 * inside a JSON copy of the whole snapshot. If decoding the JSON throws, readSession falls back to
 * a snapshot that holds only the token, so the token survives a corrupt or incompatible record.
 */
package com.garretec.sip.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.garretec.sip.auth.SessionSnapshot

class SecureSessionStorage(
    context: Context,
    private val gson: Gson,
) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Keys use deterministic AES-256-SIV so the same key name always maps to the same entry.
     * Values use AES-256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "sip_secure_store",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun saveSession(snapshot: SessionSnapshot) {
        // apply updates memory at once and writes to disk in the background, reporting no result.
        prefs.edit()
            .putString(KEY_TOKEN, snapshot.token)
            .putString(KEY_SESSION, gson.toJson(snapshot))
            .apply()
    }

    fun readSession(): SessionSnapshot {
        // With no saved JSON, this returns an empty default snapshot even if a token is stored.
        val raw = prefs.getString(KEY_SESSION, null) ?: return SessionSnapshot()
        return runCatching {
            gson.fromJson(raw, SessionSnapshot::class.java)
        }.getOrElse {
            SessionSnapshot(
                token = prefs.getString(KEY_TOKEN, null),
            )
        }
    }

    val token: String? get() = prefs.getString(KEY_TOKEN, null)

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "passport_token"
        const val KEY_SESSION = "session_json"
    }
}
