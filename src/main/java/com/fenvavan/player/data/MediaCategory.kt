package com.fenvavan.player.data

/** One category of a provider's live, movie or series catalog. */
data class MediaCategory(val id: String, val name: String)
