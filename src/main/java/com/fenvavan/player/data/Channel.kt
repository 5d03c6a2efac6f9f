/*
 * Describes one playable stream with its category, optional logo and guide id.
 */
package com.fenvavan.player.data

data class Channel(
    val name: String,
    val streamUrl: String,
    val group: String = "Sem categoria",
    val logoUrl: String? = null,
    val tvgId: String? = null
)
