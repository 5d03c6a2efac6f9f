package com.fenvavan.player.data

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PlaylistRepository(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("chiu_player", Context.MODE_PRIVATE)

    // Stable identity for the user panel, created once and then kept in preferences.
    val deviceId: String get() {
        val stored = preferences.getString(DEVICE_ID, null)
        if (stored != null) return stored
        val created = stableDeviceId()
        preferences.edit().putString(DEVICE_ID, created).apply()
        return created
    }

    private fun stableDeviceId(): String {
        // Derived from ANDROID_ID; falls back to a random id if it is unavailable.
        val androidId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        // The random fallback stays the same across calls only because the deviceId getter stores it.
        if (androidId.isNullOrBlank()) return UUID.randomUUID().toString()
        // The fixed prefix ties the hash to this app, and the raw ANDROID_ID is never stored.
        val digest = MessageDigest.getInstance("SHA-256").digest("com.fenvavan.player:$androidId".toByteArray())
        // 16 of the 32 digest bytes become 32 hex digits, so an id is "chiu-" plus 32 lowercase
        // hex characters.
        return "chiu-" + digest.take(16).joinToString("") { "%02x".format(it) }
    }

    // Reads the primary copy, falling back to the backup and then to an empty list.
    val playlists: List<Playlist> get() {
        parsePlaylists(preferences.getString(PLAYLISTS, null))?.let { return it }
        parsePlaylists(preferences.getString(PLAYLISTS_BACKUP, null))?.let { return it }
        return emptyList()
    }

    // Returns null for missing or unparseable data.
    private fun parsePlaylists(raw: String?): List<Playlist>? {
        if (raw == null) return null
        // Any missing key or wrong type fails the whole list, so reading falls back to the backup.
        return runCatching {
            val array = JSONArray(raw)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(Playlist(item.getString("id"), item.getString("name"), item.getString("url"), item.getLong("updatedAt")))
                }
            }
        }.getOrNull()
    }

    fun add(name: String, url: String): Result<Playlist> {
        val current = playlists
        // The check runs before adding, so add can fill the list to exactly MAX_PLAYLISTS and no
        // further.
        if (current.size >= MAX_PLAYLISTS) return Result.failure(IllegalStateException("Limite de $MAX_PLAYLISTS listas atingido"))
        val saved = Playlist(UUID.randomUUID().toString(), name.trim(), url.trim())
        save(current + saved)
        return Result.success(saved)
    }

    fun edit(id: String, name: String, url: String) {
        // An unknown id matches nothing, and the unchanged list is still written back.
        save(playlists.map { it.takeIf { current -> current.id == id }?.copy(name = name.trim(), url = url.trim(), updatedAt = System.currentTimeMillis()) ?: it })
    }

    fun remove(id: String) = save(playlists.filterNot { it.id == id })

    // Replaces local state with the remote panel's list, capped at MAX_PLAYLISTS.
    fun replaceFromRemote(playlists: List<Playlist>) = save(playlists.take(MAX_PLAYLISTS))

    // Records the time of the last successful round-trip with the remote panel.
    fun markRemoteSyncSuccess() {
        preferences.edit().putLong(LAST_REMOTE_SYNC_OK, System.currentTimeMillis()).apply()
    }

    /**
     * 0L means no successful sync has been recorded.
     */
    fun lastRemoteSyncSuccess(): Long = preferences.getLong(LAST_REMOTE_SYNC_OK, 0L)

    // Writes the primary and the backup copy in one synchronous commit.
    private fun save(playlists: List<Playlist>) {
        // These field names must match the keys read in parsePlaylists.
        val payload = JSONArray().apply {
            playlists.forEach { playlist ->
                put(JSONObject().apply { put("id", playlist.id); put("name", playlist.name); put("url", playlist.url); put("updatedAt", playlist.updatedAt) })
            }
        }.toString()
        preferences.edit().putString(PLAYLISTS, payload).putString(PLAYLISTS_BACKUP, payload).commit()
    }

    companion object {
        private const val PLAYLISTS = "playlists"
        private const val PLAYLISTS_BACKUP = "playlists_last_good"
        private const val DEVICE_ID = "device_id"
        private const val LAST_REMOTE_SYNC_OK = "last_remote_sync_ok"
        const val MAX_PLAYLISTS = 100
    }
}
