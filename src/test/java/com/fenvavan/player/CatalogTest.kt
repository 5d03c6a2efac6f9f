package com.fenvavan.player

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.fenvavan.player.data.PlaylistRepository
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogTest : ChiuAppTest() {
    fun open(url: String, section: String) {
        PlaylistRepository(ApplicationProvider.getApplicationContext()).add("Provedor", url)
        launch()
        click("Provedor")
        click(section)
    }

    @Test fun m3uListGroupsChannelsWithNowAndNext() {
        open(stub.m3uUrl, "▣ AO VIVO")
        waitFor("Rede Notícias HD")
        waitFor("Agora: ")
        val guide = viewModel().state.value.epg.getValue("rede.noticias")
        compose.onNodeWithText("Agora: ${guide.nowTitle}", substring = true).assertExists()
        compose.onNodeWithText("Depois: ${guide.nextTitle}", substring = true).assertExists()
        compose.onNodeWithText("Esportes").assertExists()
        assertTrue(viewModel().state.value.channels.any { it.name == "Esporte Clube 24h" && it.group == "Esportes" })
    }

    @Test fun xtreamLiveCategoryListsItsChannelsWithGuide() {
        open(stub.xtreamUrl, "▣ AO VIVO")
        click("Esportes")
        waitFor("Esporte Clube 24h")
        compose.onNodeWithText("Canal Ação Esporte").assertExists()
        compose.onNodeWithText("Rede Notícias HD").assertDoesNotExist()
        waitFor("Agora: ")
    }

    @Test fun movieCategoriesWithCountsOpenDetails() {
        open(stub.xtreamUrl, "▦ FILMES")
        waitFor("Aventura (2)")
        compose.onNodeWithText("Comédia (1)").assertExists()
        click("Aventura (2)")
        click("A Ilha Perdida")
        waitFor("Sinopse: Náufragos procuram o caminho de casa.")
        compose.onNodeWithText("Direção: Bia Souza").assertExists()
        compose.onNodeWithText("▶ Assistir").assertExists()
    }

    @Test fun seriesOpensEpisodes() {
        open(stub.xtreamUrl, "▶ SÉRIES")
        click("Drama (1)")
        click("Vila Serena")
        waitFor("T2 E1 • Volta")
        compose.onNodeWithText("T1 E2 • O Poço").assertExists()
        compose.onNodeWithText("Segredos de uma pequena vila.").assertExists()
    }
}
