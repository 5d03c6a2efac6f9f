/*
 * Checks that playlists saved in PlaylistRepository before MainActivity starts appear by name on
 * the first screen, without any user action.
 */
package com.fenvavan.player

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.fenvavan.player.data.PlaylistRepository
import org.junit.Test

class HomeTest : ChiuAppTest() {
    @Test fun homeListsSavedPlaylists() {
        val repository = PlaylistRepository(ApplicationProvider.getApplicationContext())
        repository.add("Lista da Sala", stub.m3uUrl)
        repository.add("Lista do Quarto", stub.xtreamUrl)
        launch()
        compose.onNodeWithText("Lista da Sala").assertExists()
        compose.onNodeWithText("Lista do Quarto").assertExists()
    }
}
