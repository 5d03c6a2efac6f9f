/*
 * Holds one guide programme's title with its start and end values.
 */
package com.fenvavan.player.ui

data class EpgProgram(val title: String, val start: Long, val end: Long)
