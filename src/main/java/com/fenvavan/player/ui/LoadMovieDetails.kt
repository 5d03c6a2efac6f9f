/*
 * Fetches details for one movie id from the client; errors propagate uncaught.
 */
package com.fenvavan.player.ui

import com.fenvavan.player.data.MovieDetails
import com.fenvavan.player.data.XtreamClient

internal suspend fun ChiuViewModel.loadMovieDetails(client: XtreamClient, id: String): MovieDetails = client.movieDetails(id)
