/*
 * Covers live-channel favourites, parental control and ChiuViewModel.resolveLiveChannel. Each test
 * first adds an Xtream playlist straight to PlaylistRepository, so Home lists it at launch. Tests
 * move through the screens by visible text: the playlist, then the live section, then a category,
 * then actions on channel rows. Playback counts as started when a PlayerView tagged
 * chiu_main_player is present in the activity's view tree.
 */
package com.fenvavan.player

import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.fenvavan.player.data.Channel
import com.fenvavan.player.data.PlaylistRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FavoritesParentalTest : ChiuAppTest() {
    private fun openLive(category: String) {
        // The order matters: each click waits for its own label, so each screen has loaded before
        // the next click is made.
        click("Provedor"); click("▣ AO VIVO"); click(category)
    }

    private fun rowAction(channel: String, action: String) {
        waitFor(channel)
        // This picks the button whose parent node holds the channel's text, so the ♡ of one row is
        // not confused with the same symbol on the other rows.
        compose.onNode(hasText(action) and hasParent(hasText(channel, substring = true))).performClick()
        compose.waitForIdle()
    }

    /**
     * performTextReplacement clears the field first, so typing into PIN again replaces the earlier
     * attempt instead of appending to it.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun playerShown(): Boolean {
        var shown = false
        // findViewWithTag searches the whole decor view tree, and null there means no player view
        // is attached.
        scenario.onActivity { shown = it.window.decorView.findViewWithTag<PlayerView>("chiu_main_player") != null }
        return shown
    }

    @Test fun favouriteStaysAfterRestartAndOpens() {
        PlaylistRepository(ApplicationProvider.getApplicationContext()).add("Provedor", stub.xtreamUrl)
        launch()
        openLive("Esportes")
        rowAction("Esporte Clube 24h", "♡")
        // Closing and launching again shows that the favourite was persisted and not only held in
        // memory.
        scenario.close()
        launch()
        click("Provedor"); click("▣ AO VIVO"); click("♥ FAVORITOS")
        waitFor("Esporte Clube 24h")
        // The favourites view must hold only the marked channel; another channel of the same
        // category must be absent.
        compose.onNodeWithText("Canal Ação Esporte").assertDoesNotExist()
        click("Esporte Clube 24h")
        compose.waitUntil(5_000) { playerShown() }
        // Back leaves the player for the favourites list. Tapping ♥ there unmarks the channel, and
        // the list becomes empty.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rowAction("Esporte Clube 24h", "♥")
        waitFor("Nenhum favorito nesta lista.")
    }

    @Test fun parentalControlLocksChannelBehindPin() {
        PlaylistRepository(ApplicationProvider.getApplicationContext()).add("Provedor", stub.xtreamUrl)
        launch()
        click("Provedor"); click("⚙ CONFIGURAÇÕES")
        // A 2-character PIN is refused, and the message names the minimum of 4.
        type("PIN", "12"); click("Ativar controle parental")
        waitFor("O PIN precisa ter pelo menos 4 caracteres")
        type("PIN", "1234"); click("Ativar controle parental")
        waitFor("Ativado • 0 canais bloqueados")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openLive("Notícias")
        // 🔓 on the row locks the channel, so opening it next asks for the PIN.
        rowAction("Rede Notícias HD", "🔓")
        click("Rede Notícias HD")
        type("PIN", "9999"); click("Confirmar")
        waitFor("PIN incorreto")
        // After a wrong PIN the player must not have opened.
        assertEquals(false, playerShown())
        type("PIN", "1234"); click("Confirmar")
        compose.waitUntil(5_000) { playerShown() }

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("⚙ CONFIGURAÇÕES")
        // The channel locked above now shows in the settings count.
        waitFor("Ativado • 1 canais bloqueados")
        // The current PIN is right here, but the new one has only 3 characters, so the combined
        // error message is expected.
        type("PIN", "1234"); type("Novo PIN", "567"); click("Trocar PIN")
        waitFor("PIN incorreto ou novo PIN com menos de 4 caracteres")
        type("Novo PIN", "5678"); click("Trocar PIN")
        waitFor("PIN alterado")
        // After the change the old PIN no longer disables the control; only the new one does.
        type("PIN", "1234"); click("Desativar")
        waitFor("PIN incorreto")
        type("PIN", "5678"); click("Desativar")
        waitFor("Desativado")
    }

    @Test fun resolveLiveChannelByLabels() {
        PlaylistRepository(ApplicationProvider.getApplicationContext()).add("Provedor", stub.xtreamUrl)
        PlaylistRepository(ApplicationProvider.getApplicationContext()).add("Lista M3U", stub.m3uUrl)
        launch()
        fun resolve(vararg labels: String): Channel? {
            var answer: Result<Channel?>? = null
            // The answer comes through a callback, so eventually idles the main looper until it
            // arrives. Wrapping it in Result keeps a null channel apart from no answer yet.
            viewModel().resolveLiveChannel(labels.toList()) { answer = Result.success(it) }
            eventually { answer != null }
            return answer!!.getOrThrow()
        }
        // Before any live list has been opened, resolving finds no channel.
        assertNull(resolve("Canal Ação Esporte"))
        click("Provedor"); click("▣ AO VIVO"); waitFor("Notícias")
        // An unknown label next to a matching one still yields the channel. The match survives
        // differences of case, hyphen and trailing punctuation, and part of a name such as "clube
        // 24" is enough.
        assertEquals("Canal Ação Esporte", resolve("desconhecido", "CANAL AÇÃO-ESPORTE!")?.name)
        assertEquals("Esporte Clube 24h", resolve("clube 24")?.name)
        // A name absent from the loaded channels gives null, as does an empty label list.
        assertNull(resolve("Novela das Oito"))
        assertNull(resolve())
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // After two backs and opening the M3U playlist, a channel shown on that screen still does
        // not resolve.
        click("Lista M3U"); click("▣ AO VIVO"); waitFor("Rede Notícias HD")
        assertNull(resolve("Rede Notícias HD"))
    }
}
