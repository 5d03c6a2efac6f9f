/*
 * Lists every destination the UI can show as a sealed set; beyond Home and Add, each one carries
 * the playlist or channel it displays.
 */
package com.fenvavan.player.ui

import com.fenvavan.player.data.Channel
import com.fenvavan.player.data.Playlist

sealed interface Screen {
    data object Home : Screen
    data object Add : Screen
    data class ListMenu(val playlist: Playlist) : Screen
    data class Settings(val playlist: Playlist) : Screen
    /**
     * Opens on the live section unless the caller passes another MediaSection.
     */
    data class Catalog(
        val playlist: Playlist,
        val initialSection: MediaSection = MediaSection.LIVE,
    ) : Screen
    data class Movie(val playlist: Playlist, val channel: Channel) : Screen
    data class Series(val playlist: Playlist, val channel: Channel) : Screen
    /**
     * returnTo stores the screen to navigate back to from the player.
     */
    data class Player(val playlist: Playlist, val channel: Channel, val returnTo: Screen) : Screen
}
