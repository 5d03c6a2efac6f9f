/*
 * Top-level sections, each with its Portuguese display label and symbol.
 */
package com.fenvavan.player.ui

enum class MediaSection(val label: String) {
    LIVE("▣ AO VIVO"), MOVIES("▦ FILMES"), SERIES("▶ SÉRIES"), FAVORITES("♥ FAVORITOS"), SETTINGS("⚙ CONFIGURAÇÕES")
}
