package com.fenvavan.player.ui

import com.fenvavan.player.data.Playlist

/**
 * File-private, so only code in this file can build or read it.
 */
private data class RemoteSyncResult(
    val playlists: List<Playlist>,
    val shortCode: String?,
    val devicePassword: String?,
    val authorized: Boolean,
)
