/*
 * Downloads and parses the playlist URL; each non-empty preview replaces the state's channel list,
 * while empty ones leave it untouched.
 */
package com.fenvavan.player.ui

import com.fenvavan.player.data.Playlist

internal suspend fun ChiuViewModel.loadM3u(playlist: Playlist): LoadedPlaylist {
    return downloadAndParse(playlist.url) { preview ->
        if (preview.isNotEmpty()) {
            mutableState.value = mutableState.value.copy(channels = preview)
        }
    }
}
