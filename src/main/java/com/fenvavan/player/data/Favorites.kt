package com.fenvavan.player.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** One channel that the user marked in a playlist's catalog. */
data class Favorite(val playlistId: String, val kind: ContentKind, val channel: Channel)

/** Favoritos de cada lista, guardados como JSON nas preferências, como o histórico. */
class Favorites(context: Context) {
    private val prefs = context.getSharedPreferences("chiu_favorites", Context.MODE_PRIVATE)

    fun list(playlistId: String): List<Favorite> = readAll().filter { it.playlistId == playlistId }

    /** Marks the channel, or unmarks it when it was already marked in that playlist. */
    fun toggle(favorite: Favorite) {
        val entries = readAll()
        val others = entries.filterNot { it.playlistId == favorite.playlistId && it.channel.streamUrl == favorite.channel.streamUrl }
        prefs.edit().putString("entries", encode(if (others.size < entries.size) others else entries + favorite)).apply()
    }

    private fun readAll(): List<Favorite> = runCatching {
        val array = JSONArray(prefs.getString("entries", "[]") ?: "[]")
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // Entries with an unknown kind or a blank address are skipped one by one.
            val kind = runCatching { ContentKind.valueOf(item.optString("kind")) }.getOrNull() ?: return@mapNotNull null
            val streamUrl = item.optString("streamUrl").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Favorite(
                item.optString("playlistId"),
                kind,
                Channel(
                    name = item.optString("name"),
                    streamUrl = streamUrl,
                    group = item.optString("group").ifBlank { "Sem categoria" },
                    logoUrl = item.optString("logoUrl").takeIf { it.isNotBlank() },
                    tvgId = item.optString("tvgId").takeIf { it.isNotBlank() },
                ),
            )
        }
    }.getOrDefault(emptyList())

    private fun encode(entries: List<Favorite>): String = JSONArray().apply {
        entries.forEach { entry ->
            put(
                JSONObject()
                    .put("playlistId", entry.playlistId)
                    .put("kind", entry.kind.name)
                    .put("name", entry.channel.name)
                    .put("streamUrl", entry.channel.streamUrl)
                    .put("group", entry.channel.group)
                    .put("logoUrl", entry.channel.logoUrl ?: "")
                    .put("tvgId", entry.channel.tvgId ?: "")
            )
        }
    }.toString()
}
