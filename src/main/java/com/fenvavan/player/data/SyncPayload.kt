package com.fenvavan.player.data

/** Sync body: the playlists this device pushes to the panel for [deviceId]. */
data class SyncPayload(
    val deviceId: String,
    val playlists: List<Playlist>,
)
