package com.fenvavan.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenvavan.player.data.PlaylistRepository
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun homeListsSavedPlaylists() {
        val repository = PlaylistRepository(ApplicationProvider.getApplicationContext())
        repository.add("Lista da Sala", "http://127.0.0.1:1/a.m3u")
        repository.add("Lista do Quarto", "http://127.0.0.1:1/b.m3u")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Lista da Sala").assertExists()
        compose.onNodeWithText("Lista do Quarto").assertExists()
    }
}
