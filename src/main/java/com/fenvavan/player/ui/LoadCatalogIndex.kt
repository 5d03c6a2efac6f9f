package com.fenvavan.player.ui

import com.fenvavan.player.data.Channel
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.MediaCategory
import com.fenvavan.player.data.XtreamClient
import kotlinx.coroutines.CancellationException

internal suspend fun ChiuViewModel.loadCatalogIndex(
    client: XtreamClient,
    kind: ContentKind,
    categories: List<MediaCategory>,
): List<Channel> {
    // Any failure of the bulk index call but cancellation switches to loading category by category.
    return runCatching {
        client.catalogIndex(kind, categories)
    }.getOrElse {
        if (it is CancellationException) throw it
        // Falls back to loading each category on its own, skipping the ones that fail.
        buildList {
            // Results keep the order of categories; an empty list yields an empty result.
            categories.forEach { category ->
                runCatching { client.items(kind, category) }
                    .onSuccess { addAll(it) }
            }
        }
    }
}
