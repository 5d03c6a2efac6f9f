/*
 * Holds one movie's details: id, name and stream URL are required, while cover, synopsis, credits,
 * duration, genre, date, country and rating are optional text.
 */
package com.fenvavan.player.data

data class MovieDetails(
    val streamId: String,
    val name: String,
    val coverUrl: String? = null,
    val synopsis: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val duration: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val country: String? = null,
    val rating: String? = null,
    val streamUrl: String
)
