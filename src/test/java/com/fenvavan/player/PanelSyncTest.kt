/*
 * Checks pairing with the remote panel. On first start a device shows its code, password and id
 * while it waits; once ChiuStub authorizes that code, a sync lists the panel's playlist and
 * records a sync time. A second test closes the server before launch and expects the failure
 * message.
 */
package com.fenvavan.player

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.fenvavan.player.data.PlaylistRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PanelSyncTest : ChiuAppTest() {
    @Test fun firstStartShowsPairingThenAuthorizedSyncListsPanelPlaylists() {
        launch()
        waitFor("Aguardando autorização no painel")
        val state = viewModel().state.value
        compose.onNodeWithText("Código do aparelho: ${state.deviceCode}").assertExists()
        compose.onNodeWithText("Senha: ${state.devicePassword}").assertExists()
        compose.onNodeWithText("ID: ${viewModel().internalDeviceId}").assertExists()

        // A 200 answer means ChiuStub found the short code the app received on its first sync. The
        // map names the one playlist handed to the device.
        assertEquals(200, stub.authorize(state.deviceCode!!, mapOf("Lista do Painel" to stub.m3uUrl)))
        click("Sincronizar painel")
        waitFor("Lista do Painel")
        assertEquals(true, viewModel().state.value.authorized)
        assertTrue(PlaylistRepository(ApplicationProvider.getApplicationContext()).lastRemoteSyncSuccess() > 0)
        compose.onNodeWithText("Código do aparelho", substring = true).assertDoesNotExist()
    }

    @Test fun panelDownShowsFailure() {
        stub.close()
        launch()
        waitFor("Falha ao sincronizar painel")
    }
}
