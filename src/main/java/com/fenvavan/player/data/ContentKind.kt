/*
 * Lists the three content categories: live channels, movies and series.
 */
package com.fenvavan.player.data

enum class ContentKind { LIVE, MOVIES, SERIES }
