package com.fenvavan.player.data

/** One episode of a series. */
data class SeriesEpisode(
    val id: String,
    val title: String,
    val season: Int,
    val episode: Int,
    val streamUrl: String,
    val synopsis: String? = null,
    val duration: String? = null,
    val imageUrl: String? = null,
)
