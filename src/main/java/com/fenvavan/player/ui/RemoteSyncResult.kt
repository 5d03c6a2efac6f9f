package com.fenvavan.player.ui

import com.fenvavan.player.data.Playlist

/**
 * What one sync with the remote panel returned.
 */
data class RemoteSyncResult(
    val playlists: List<Playlist>,
    val shortCode: String?,
    val devicePassword: String?,
    val authorized: Boolean,
)
