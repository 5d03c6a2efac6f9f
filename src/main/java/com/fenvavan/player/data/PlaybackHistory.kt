/*
 * Persists playback entries as one JSON array string under a single key in private shared
 * preferences. Every public operation reads and decodes the whole array, changes it in memory, and
 * writes the re-encoded result back. Entries stay unique by key only because save drops any old
 * entry with that key first. Corrupt stored data decodes to whichever valid items remain, or to an
 * empty list.
 */
package com.fenvavan.player.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class PlaybackHistory(context: Context) {
    private val prefs = context.getSharedPreferences("chiu_playback_history", Context.MODE_PRIVATE)

    /**
     * Newest first; entries of other kinds are left out.
     */
    fun list(kind: ContentKind): List<PlaybackEntry> =
        readAll()
            .filter { it.kind == kind }
            .sortedByDescending { it.lastWatchedAt }

    fun find(key: String): PlaybackEntry? = readAll().firstOrNull { it.key == key }

    /**
     * Replaces any entry with the same key; where it lands in the order depends only on its
     * lastWatchedAt, not on when it was saved.
     */
    fun save(entry: PlaybackEntry) {
        val entries = readAll().toMutableList()
        entries.removeAll { it.key == entry.key }
        entries.add(entry)
        // Keep only the 300 most recently watched entries
        val trimmed = entries
            .sortedByDescending { it.lastWatchedAt }
            .take(300)
        prefs.edit().putString("entries", encode(trimmed)).apply()
    }

    fun remove(key: String) {
        val entries = readAll().filterNot { it.key == key }
        prefs.edit().putString("entries", encode(entries)).apply()
    }

    fun clear(kind: ContentKind) {
        val entries = readAll().filterNot { it.kind == kind }
        prefs.edit().putString("entries", encode(entries)).apply()
    }

    private fun readAll(): List<PlaybackEntry> {
        // A malformed top-level string makes the whole read return an empty list.
        return runCatching {
            val raw = prefs.getString("entries", "[]") ?: "[]"
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // Items with an unknown kind name, or a blank key or streamUrl after trimming,
                    // are skipped rather than failing the read.
                    val kind = runCatching { ContentKind.valueOf(item.optString("kind")) }.getOrNull() ?: continue
                    val key = item.optString("key").trim()
                    val streamUrl = item.optString("streamUrl").trim()
                    if (key.isBlank() || streamUrl.isBlank()) continue
                    // A missing title or group falls back to a default and a missing image to
                    // null; a missing lastWatchedAt becomes 0, which sorts the entry as oldest.
                    add(
                        PlaybackEntry(
                            key = key,
                            kind = kind,
                            title = item.optString("title").ifBlank { "Sem título" },
                            streamUrl = streamUrl,
                            group = item.optString("group").ifBlank { "Vistos anteriormente" },
                            imageUrl = item.optString("imageUrl").takeIf { it.isNotBlank() },
                            positionMs = item.optLong("positionMs", 0L),
                            durationMs = item.optLong("durationMs", 0L),
                            lastWatchedAt = item.optLong("lastWatchedAt", 0L),
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun encode(entries: List<PlaybackEntry>): String =
        JSONArray().apply {
            // A null imageUrl is stored as an empty string, which readAll turns back into null.
            entries.forEach { entry ->
                put(
                    JSONObject()
                        .put("key", entry.key)
                        .put("kind", entry.kind.name)
                        .put("title", entry.title)
                        .put("streamUrl", entry.streamUrl)
                        .put("group", entry.group)
                        .put("imageUrl", entry.imageUrl ?: "")
                        .put("positionMs", entry.positionMs)
                        .put("durationMs", entry.durationMs)
                        .put("lastWatchedAt", entry.lastWatchedAt)
                )
            }
        }.toString()
}
