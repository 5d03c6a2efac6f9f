package com.fenvavan.player.ui

import com.fenvavan.player.data.Channel
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.XtreamClient
import java.text.Normalizer
import java.util.Locale

/**
 * Returns null when nothing matches or any client call fails.
 */
internal suspend fun ChiuViewModel.findLiveChannel(client: XtreamClient, labels: List<String>): Channel? = runCatching {
    val categories = client.categories(ContentKind.LIVE)
    val channels = client.catalogIndex(ContentKind.LIVE, categories)
    // Blank labels are dropped because contains("") would match every channel.
    val wanted = labels.map(::normalizeLabel).filter { it.isNotBlank() }
    // Exact match first, then a partial match in either direction.
    channels.firstOrNull { normalizeLabel(it.name) in wanted }
        ?: channels.firstOrNull { channel ->
            val name = normalizeLabel(channel.name)
            // A name that normalizes to blank would be contained in every label, so it never
            // matches partially.
            name.isNotBlank() && wanted.any { label -> name.contains(label) || label.contains(name) }
        }
}.getOrNull()

/**
 * "Canal+ Sport" becomes "canal sport": accents stripped, lowercased, symbol runs collapsed to one
 * space.
 */
private fun normalizeLabel(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "")
    .lowercase(Locale.ROOT)
    .replace(Regex("[^a-z0-9]+"), " ")
    .trim()
