/*
 * Loads one category's items of the given kind, with no per-category fallback like
 * loadCatalogIndex, so failures reach the caller.
 */
package com.fenvavan.player.ui

import com.fenvavan.player.data.Channel
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.MediaCategory
import com.fenvavan.player.data.XtreamClient

internal suspend fun ChiuViewModel.loadXtreamCategory(
    client: XtreamClient,
    kind: ContentKind,
    category: MediaCategory,
): List<Channel> {
    return client.items(kind, category)
}
