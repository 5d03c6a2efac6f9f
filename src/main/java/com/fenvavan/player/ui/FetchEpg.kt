/*
 * Forwards the address and id set to downloadEpg and returns its map unchanged.
 */
package com.fenvavan.player.ui

import com.fenvavan.player.data.EpgInfo

internal suspend fun ChiuViewModel.fetchEpg(
    address: String,
    ids: Set<String>,
): Map<String, EpgInfo> = downloadEpg(address, ids)
