package com.fenvavan.player.ui

import androidx.lifecycle.viewModelScope
import com.fenvavan.player.data.Channel
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Looks up a live channel matching one of [labels] on the IO dispatcher and hands it to [onResult]. */
internal fun ChiuViewModel.resolveLiveChannel(
    client: XtreamClient,
    labels: List<String>,
    onResult: (Channel?) -> Unit,
) {
    // Categories are searched in order. The first match ends the search, so later categories are
    // never fetched. Yields null when nothing matches guide id, group or name.
    viewModelScope.launch {
        val found = withContext(Dispatchers.IO) {
            client.categories(ContentKind.LIVE).firstNotNullOfOrNull { cat ->
                client.items(ContentKind.LIVE, cat)
                    .firstOrNull { ch ->
                        ch.tvgId in labels || ch.group in labels || ch.name in labels
                    }
            }
        }
        // Runs back on the launching coroutine's context, not on the IO dispatcher.
        onResult(found)
    }
}
