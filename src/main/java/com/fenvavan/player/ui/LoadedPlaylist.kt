/*
 * Pairs loaded channels with an optional guide URL, null when absent.
 */
package com.fenvavan.player.ui

import com.fenvavan.player.data.Channel

data class LoadedPlaylist(val channels: List<Channel>, val epgUrl: String?)
