/*
 * Switches the view model to an Xtream content section and loads its categories. Any earlier
 * section and catalog-index jobs are cancelled first. The state then gets empty lists, the cached
 * counts and a loading flag. Categories are then fetched on the IO dispatcher. On success they are
 * published, with a recent entry in front when it applies. Movies and series also start a
 * catalog-index job, which is kept in catalogIndexJob so the next switch can cancel it. On failure
 * the loading flag clears and a message is set.
 */
package com.fenvavan.player.ui

import androidx.lifecycle.viewModelScope
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.MediaCategory
import com.fenvavan.player.data.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun ChiuViewModel.selectXtreamSection(kind: ContentKind, client: XtreamClient) {
    // The previous section's loads are cancelled so their late answers never overwrite this one.
    sectionJob?.cancel(); catalogIndexJob?.cancel()
    sectionJob = viewModelScope.launch {
        // Live sections start with no counts. Movies and series show cached counts at once while
        // categories load.
        val cachedCountsOnEntry = if (kind == ContentKind.MOVIES || kind == ContentKind.SERIES)
            readCachedCategoryCounts(kind) else emptyMap()
        mutableState.value = mutableState.value.copy(
            channels = emptyList(), groups = emptyList(), categoryCounts = cachedCountsOnEntry,
            contentKind = kind, isLoadingPlaylist = true, message = null,
        )
        val result = runCatching {
            withContext(Dispatchers.IO) { client.categories(kind) }
        }
        result.onSuccess { fetchedCategories ->
            val recents = recentFor(kind)
            // The recent entry is prepended only for movies or series with at least one
            // recent item.
            val displayCategories = if (recents.isNotEmpty() && (kind == ContentKind.MOVIES || kind == ContentKind.SERIES)) {
                listOf(MediaCategory(ChiuViewModel.RECENT_CATEGORY_ID, ChiuViewModel.RECENT_CATEGORY_NAME)) + fetchedCategories
            } else {
                fetchedCategories
            }
            val cachedCounts = readCachedCategoryCounts(kind)
            // With three recents, categoryCounts becomes the cached counts plus the recent name
            // mapped to 3. This count is keyed by name, not id, and on a clash it wins because the
            // right side of + overrides.
            val recentCount = if (recents.isNotEmpty()) mapOf(ChiuViewModel.RECENT_CATEGORY_NAME to recents.size) else emptyMap()
            mutableState.value = mutableState.value.copy(
                groups = displayCategories,
                categoryCounts = cachedCounts + recentCount,
                isLoadingPlaylist = false,
            )
            // Index the whole catalog for movies and series.
            if (kind == ContentKind.MOVIES || kind == ContentKind.SERIES)
                // The index gets only the fetched categories, never the synthetic recent entry.
                catalogIndexJob = loadCatalogIndex(kind, fetchedCategories)
        }
        result.exceptionOrNull()?.let {
            // runCatching also traps the CancellationException of a superseded load. ensureActive
            // rethrows it, so a cancelled section never posts an error message.
            ensureActive()
            mutableState.value = mutableState.value.copy(
                isLoadingPlaylist = false,
                message = "Não foi possível carregar categorias: " + it.message,
            )
        }
    }
}
