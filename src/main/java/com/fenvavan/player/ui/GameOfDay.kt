/*
 * Describes one scheduled match: kickoff time, competition, both teams with logos, and channel
 * names.
 */
package com.fenvavan.player.ui

data class GameOfDay(
    val id: String,
    val time: String,
    val competition: String,
    val home: String,
    val away: String,
    val homeLogo: String,
    val awayLogo: String,
    val channels: List<String>,
)
