/*
 * Fetches details for one series id from the client; errors propagate uncaught.
 */
package com.fenvavan.player.ui

import com.fenvavan.player.data.SeriesDetails
import com.fenvavan.player.data.XtreamClient

internal suspend fun ChiuViewModel.loadSeriesDetails(client: XtreamClient, id: String): SeriesDetails = client.seriesDetails(id)
