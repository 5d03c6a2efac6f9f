/*
 * Drives the add and edit playlist screens. On the add screen, saving blank fields shows a
 * message, and a filled form returns to Home with the new name. When editing, an ftp address is
 * refused, then a rename with a new URL is saved, and removing the only playlist leaves Home
 * empty.
 */
package com.fenvavan.player

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenvavan.player.data.PlaylistRepository
import org.junit.Test

class PlaylistScreensTest : ChiuAppTest() {
    @Test fun addShowsBlankFieldMessageThenSavesToHome() {
        launch()
        click("+ Adicionar lista")
        // Saving an empty form is refused and leaves the user on the form.
        click("Salvar")
        waitFor("Preencha o nome e o endereço da lista")
        compose.onNodeWithText("Nome").performTextInput("Minha Lista")
        compose.onNodeWithText("Endereço (URL)").performTextInput(stub.m3uUrl)
        click("Salvar")
        waitFor("Minha Lista")
        compose.onNodeWithText("+ Adicionar lista").assertExists()
    }

    @Test fun editValidatesAddressThenRemove() {
        PlaylistRepository(ApplicationProvider.getApplicationContext()).add("Antiga", stub.m3uUrl)
        launch()
        click("Antiga")
        click("⚙ CONFIGURAÇÕES")
        // An ftp address is rejected with the same message as a missing field.
        compose.onNodeWithText("Endereço (URL)").performTextReplacement("ftp://lista")
        click("Salvar")
        waitFor("Nome e URL válidos são obrigatórios")
        compose.onNodeWithText("Nome").performTextReplacement("Renomeada")
        compose.onNodeWithText("Endereço (URL)").performTextReplacement(stub.xtreamUrl)
        click("Salvar")
        // After a valid save the playlist's menu shows again under its new name.
        waitFor("▣ AO VIVO")
        compose.onNodeWithText("Renomeada").assertExists()
        click("⚙ CONFIGURAÇÕES")
        click("Remover lista")
        waitFor("Nenhuma lista salva.")
    }
}
