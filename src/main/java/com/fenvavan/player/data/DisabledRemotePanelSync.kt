package com.fenvavan.player.data

/**
 * No-op implementation: push succeeds without sending anything and pull returns no playlists.
 */
object DisabledRemotePanelSync : RemotePanelSync {
    override suspend fun push(payload: SyncPayload): Result<Unit> = Result.success(Unit)
    /**
     * Succeeds with an empty list for any deviceId, never a failure.
     */
    override suspend fun pull(deviceId: String): Result<List<Playlist>> = Result.success(emptyList())
}
