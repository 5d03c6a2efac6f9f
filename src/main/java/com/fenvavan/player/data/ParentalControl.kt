/*
 * Keeps parental-control state in private SharedPreferences: an enabled flag, the PIN as a SHA-256
 * hex hash and a set of locked stream URLs. activate stores the PIN and enables the control, while
 * disable and changePin first check the current PIN through verify. isLocked reports locks only
 * while enabled, so locked URLs persist through disabling.
 */
package com.fenvavan.player.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/** Controle parental local com PIN em hash e lista de canais bloqueados por streamUrl. */
class ParentalControl(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("chiu_parental", Context.MODE_PRIVATE)

    val enabled: Boolean get() = prefs.getBoolean(KEY_ENABLED, false)
    val hasPin: Boolean get() = !prefs.getString(KEY_PIN_HASH, null).isNullOrBlank()

    /** Ativa o controle ao definir um PIN (mínimo 4 caracteres). */
    fun activate(pin: String): Boolean {
        if (pin.length < 4) return false
        // Hash and flag are written in one edit; apply persists them asynchronously.
        prefs.edit().putString(KEY_PIN_HASH, hash(pin)).putBoolean(KEY_ENABLED, true).apply()
        return true
    }

    fun disable(pin: String): Boolean {
        if (!verify(pin)) return false
        // Only the flag is cleared, so the PIN hash and locked URLs remain.
        prefs.edit().putBoolean(KEY_ENABLED, false).apply()
        return true
    }

    fun verify(pin: String): Boolean {
        // With no PIN stored, every check fails, so disable and changePin fail until activate
        // runs.
        val stored = prefs.getString(KEY_PIN_HASH, null) ?: return false
        return stored == hash(pin)
    }

    fun changePin(oldPin: String, newPin: String): Boolean {
        if (!verify(oldPin) || newPin.length < 4) return false
        prefs.edit().putString(KEY_PIN_HASH, hash(newPin)).apply()
        return true
    }

    fun isLocked(streamUrl: String): Boolean =
        enabled && streamUrl in lockedUrls()

    fun setLocked(streamUrl: String, locked: Boolean) {
        // Works on a copy and stores a new set; adding a present URL or removing an absent one
        // still rewrites the same set.
        val current = lockedUrls().toMutableSet()
        if (locked) current.add(streamUrl) else current.remove(streamUrl)
        prefs.edit().putStringSet(KEY_LOCKED, current).apply()
    }

    fun lockedCount(): Int = lockedUrls().size

    /**
     * Copies the stored set so callers never hold the preferences' own instance.
     */
    private fun lockedUrls(): Set<String> = prefs.getStringSet(KEY_LOCKED, emptySet())?.toSet() ?: emptySet()

    private fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val KEY_ENABLED = "enabled"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_LOCKED = "locked_urls"
    }
}
