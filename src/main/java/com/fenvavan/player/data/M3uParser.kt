/*
 * Reads an M3U playlist line by line into Channel objects, holding the metadata from each #EXTINF
 * line until the next non-comment line, the stream URL, uses it. An #EXTM3U header sets epgUrl,
 * which each parse call clears first, so read it after parse returns. An optional callback gets
 * the first previewSize channels once during parsing, or all of them at the end if fewer were
 * found.
 */
package com.fenvavan.player.data

import java.io.Reader

class M3uParser {
    var epgUrl: String? = null
        private set

    fun parse(content: String): List<Channel> = parse(content.reader())

    fun parse(reader: Reader, previewSize: Int = 300, onPreviewReady: ((List<Channel>) -> Unit)? = null): List<Channel> {
        epgUrl = null
        val channels = mutableListOf<Channel>()
        var pending: Metadata? = null
        var previewSent = false
        reader.useLines { lines ->
            lines.forEach { raw ->
                val line = raw.trim()
                when {
                    line.startsWith("#EXTM3U", ignoreCase = true) -> {
                        // Keys are lowercased so lookups ignore case, and url-tvg wins over
                        // x-tvg-url, then tvg-url.
                        val attrs = ATTRIBUTE_REGEX.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                        epgUrl = attrs["url-tvg"] ?: attrs["x-tvg-url"] ?: attrs["tvg-url"]
                    }
                    // A second #EXTINF before any URL replaces the first one's metadata.
                    line.startsWith("#EXTINF", ignoreCase = true) -> pending = parseMetadata(line)
                    line.isNotBlank() && !line.startsWith("#") -> {
                        // A URL with no #EXTINF before it becomes its own name, in the "Sem
                        // categoria" group.
                        val meta = pending ?: Metadata(line)
                        channels += Channel(meta.name, line, meta.group, meta.logo, meta.tvgId)
                        // Cleared so metadata attaches only to the next URL.
                        pending = null
                        // With previewSize 300, this fires once, when the 300th channel is added,
                        // passing a separate list of those 300.
                        if (!previewSent && channels.size >= previewSize) {
                            previewSent = true
                            onPreviewReady?.invoke(channels.take(previewSize))
                        }
                    }
                }
            }
        }
        // Short playlists still get one preview; an empty result gets no callback.
        if (!previewSent && channels.isNotEmpty()) onPreviewReady?.invoke(channels.toList())
        return channels
    }

    private fun parseMetadata(line: String): Metadata {
        val attrs = ATTRIBUTE_REGEX.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
        val fallback = attrs["tvg-name"] ?: "Canal"
        // The name is the text after the last comma, so a comma in the title keeps only its tail;
        // with no comma or blank text, tvg-name is used, then "Canal".
        val name = line.substringAfterLast(',', fallback).trim().ifBlank { fallback }
        return Metadata(
            name = name,
            group = attrs["group-title"] ?: "Sem categoria",
            logo = attrs["tvg-logo"],
            tvgId = attrs["tvg-id"]
        )
    }

    private data class Metadata(
        val name: String,
        val group: String = "Sem categoria",
        val logo: String? = null,
        val tvgId: String? = null
    )

    companion object {
        /**
         * Matches key="value" pairs; a value cannot hold a double quote.
         */
        private val ATTRIBUTE_REGEX = Regex("([\\w-]+)=\"([^\"]*)\"")
    }
}
