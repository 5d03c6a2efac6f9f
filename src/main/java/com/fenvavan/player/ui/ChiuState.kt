package com.fenvavan.player.ui

import com.fenvavan.player.data.Channel
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.EpgInfo
import com.fenvavan.player.data.MediaCategory
import com.fenvavan.player.data.MovieDetails
import com.fenvavan.player.data.PlaybackEntry
import com.fenvavan.player.data.Playlist
import com.fenvavan.player.data.SeriesDetails

/**
 * Every field has a default, so ChiuState() is an empty start: no playlists, live content, nothing
 * loading, authorization undetermined. As a data class, each update is a copy() that leaves the
 * other fields unchanged.
 */
data class ChiuState(
    val playlists: List<Playlist> = emptyList(),
    val channels: List<Channel> = emptyList(),          // current selection
    val groups: List<MediaCategory> = emptyList(),  // current selection
    val catalogIndex: List<Channel> = emptyList(),      // complete catalog
    val categoryCounts: Map<String, Int> = emptyMap(),  // per-category channel counts
    val recentMovies: List<PlaybackEntry> = emptyList(),
    val recentSeries: List<PlaybackEntry> = emptyList(),
    val isLoadingCatalog: Boolean = false,
    val movieDetails: MovieDetails? = null,
    val isLoadingMovie: Boolean = false,
    val seriesDetails: SeriesDetails? = null,
    val isLoadingSeries: Boolean = false,
    val isXtream: Boolean = false,
    val contentKind: ContentKind = ContentKind.LIVE,
    val epg: Map<String, EpgInfo> = emptyMap(),         // now/next guide
    val isLoadingPlaylist: Boolean = false,
    val isLoadingCategory: Boolean = false,
    val isLoadingEpg: Boolean = false,
    /** A playlist refresh is running. */
    val isSyncing: Boolean = false,
    /** Device-pairing code. */
    val deviceCode: String? = null,
    /** Password half of the pair code. */
    val devicePassword: String? = null,
    /** Authorization state:
     *  - null  → not yet determined
     *  - true  → device is authorized
     *  - false → device was rejected */
    val authorized: Boolean? = null,
    val message: String? = null,
)
