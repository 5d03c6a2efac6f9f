/*
 * Asks the client for live categories only; any failure propagates, since nothing here catches it.
 */
package com.fenvavan.player.ui

import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.MediaCategory
import com.fenvavan.player.data.XtreamClient

internal suspend fun ChiuViewModel.loadLiveCategories(
    client: XtreamClient,
): List<MediaCategory> {
    return client.categories(ContentKind.LIVE)
}
