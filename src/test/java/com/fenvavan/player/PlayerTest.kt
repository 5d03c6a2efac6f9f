/*
 * Plays Xtream movies and episodes to check remote-control keys, the resume position saved on
 * back, and the watch history. The Media3 Player is taken from the PlayerView tagged
 * chiu_main_player, found by walking the activity's view tree. Keys go to the activity as
 * KeyEvents, and Compose is idled after each one.
 */
package com.fenvavan.player

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithText
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.PlaylistRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : ChiuAppTest() {
    /**
     * The walk is depth first and returns the first PlayerView it meets, whatever its tag;
     * player() then keeps it only if it has the expected tag.
     */
    private fun find(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    private fun player(): Player? {
        var found: Player? = null
        scenario.onActivity { activity -> found = find(activity.window.decorView)?.takeIf { it.tag == "chiu_main_player" }?.player }
        return found
    }

    private fun key(code: Int, repeat: Int = 0) {
        // A non-zero repeat marks a key that is being held down, as opposed to a fresh press.
        scenario.onActivity { it.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat)) }
        compose.waitForIdle()
    }

    private fun awaitPlayer(): Player {
        compose.waitUntil(10_000) { player() != null }
        return player()!!
    }

    @Test fun movieKeysBackSavesAndResumesFromHistory() {
        PlaylistRepository(ApplicationProvider.getApplicationContext()).add("Provedor", stub.xtreamUrl)
        launch()
        click("Provedor"); click("▦ FILMES"); click("Aventura (2)"); click("A Ilha Perdida"); click("▶ Assistir")
        val player = awaitPlayer()
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_RIGHT, repeat = 1)
        // From 0 a plain right press reaches 10 s, as the 0:10 resume below shows, and the
        // repeated press adds 3 s, giving 13 s.
        assertEquals(13_000L, player.currentPosition)
        key(KeyEvent.KEYCODE_MEDIA_REWIND)
        // Rewind steps back 10 s, from 13 s to 3 s.
        assertEquals(3_000L, player.currentPosition)
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // Left from 3 s stops at 0 instead of going negative.
        assertEquals(0L, player.currentPosition)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        player.pause()
        // With the player paused, the centre key resumes play.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.playWhenReady)

        // Back closes the player and stores the position of 10 s reached by the last right press,
        // which the screen shows as 0:10.
        key(KeyEvent.KEYCODE_BACK)
        waitFor("▶ Continuar de 0:10")
        val movie = viewModel().state.value.recentMovies.single()
        assertEquals(10_000L, movie.positionMs)
        assertNull(player())

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Vistos anteriormente (1)")
        click("A Ilha Perdida")
        // Opening the movie from history starts at the stored 10 s.
        assertEquals(10_000L, awaitPlayer().currentPosition)
        key(KeyEvent.KEYCODE_BACK)
        click("⚙ CONFIGURAÇÕES")
        click("Limpar filmes vistos")
        assertTrue(viewModel().state.value.recentMovies.isEmpty())
        // Clearing removes both the recent list and the stored position of the movie's key.
        assertNull(viewModel().playbackEntry(movie.key))
    }

    @Test fun watchedEpisodeShowsResumeInSeriesList() {
        PlaylistRepository(ApplicationProvider.getApplicationContext()).add("Provedor", stub.xtreamUrl)
        launch()
        click("Provedor"); click("▶ SÉRIES"); click("Drama (1)"); click("Vila Serena"); click("T1 E2 • O Poço")
        awaitPlayer()
        // Two right presses from 0 give 20 s, which the series screen shows as 0:20.
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        key(KeyEvent.KEYCODE_BACK)
        waitFor("Continuar em 0:20")
        assertEquals(ContentKind.SERIES, viewModel().state.value.recentSeries.single().kind)
        compose.onNodeWithText("T1 E1 • Chegada").assertExists()
    }
}
