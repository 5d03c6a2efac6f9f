/*
 * Names a playlist source by id and URL, timestamped at construction by default.
 */
package com.fenvavan.player.data

data class Playlist(
    val id: String,
    val name: String,
    val url: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
