/*
 * Carries one series' descriptive text fields together with its list of episodes.
 */
package com.fenvavan.player.data

/**
 * Only seriesId and name are required; omitted text fields stay null and episodes defaults to an
 * empty list.
 */
data class SeriesDetails(
    val seriesId: String,
    val name: String,
    val coverUrl: String? = null,
    val synopsis: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    val episodes: List<SeriesEpisode> = emptyList(),
)
