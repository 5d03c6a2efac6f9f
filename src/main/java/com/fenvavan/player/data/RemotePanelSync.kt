package com.fenvavan.player.data

/** Transport for syncing playlists with the remote panel. */
interface RemotePanelSync {
    /**
     * Returns the panel's playlists for this device id, or a failure.
     */
    suspend fun pull(deviceId: String): Result<List<Playlist>>
    suspend fun push(payload: SyncPayload): Result<Unit>
}
