package com.fenvavan.player

import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.Playlist
import com.fenvavan.player.data.PlaylistRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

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

    @Test fun lateAnswerOfEarlierSectionLeavesTheChosenOne() {
        // A provider whose answer to a held action waits until the test releases it.
        val held = ConcurrentHashMap<String, CountDownLatch>()
        val asked = ConcurrentHashMap.newKeySet<String>()
        val answered = ConcurrentHashMap.newKeySet<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/player_api.php") { exchange ->
            val action = exchange.requestURI.query.substringAfter("action=").substringBefore('&')
            asked += action
            held[action]?.await()
            val body = if (action.endsWith("categories")) """[{"category_id":"1","category_name":"$action"}]"""
                else """[{"name":"$action","stream_id":1,"series_id":1,"category_id":"1"}]"""
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
            answered += action
        }
        server.start()
        launch()
        val vm = viewModel()
        fun release(action: String) {
            held.getValue(action).countDown()
            eventually { action in answered }
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
        }
        vm.load(Playlist("p", "P", "http://127.0.0.1:${server.address.port}/get.php?username=u&password=p"))
        eventually { vm.state.value.groups.map { it.name } == listOf("get_live_categories") }

        held["get_vod_categories"] = CountDownLatch(1)
        vm.selectXtreamSection(ContentKind.MOVIES)
        eventually { "get_vod_categories" in asked }
        vm.selectXtreamSection(ContentKind.SERIES)
        eventually { vm.state.value.catalogIndex.map { it.name } == listOf("get_series") }
        release("get_vod_categories")
        assertEquals(listOf("get_series_categories"), vm.state.value.groups.map { it.name })
        assertNull(vm.state.value.message)

        held["get_vod_streams"] = CountDownLatch(1)
        vm.selectXtreamSection(ContentKind.MOVIES)
        eventually { "get_vod_streams" in asked }
        vm.selectXtreamSection(ContentKind.SERIES)
        eventually { vm.state.value.catalogIndex.map { it.name } == listOf("get_series") }
        release("get_vod_streams")
        assertEquals(listOf("get_series"), vm.state.value.catalogIndex.map { it.name })
        assertEquals(mapOf("get_series_categories" to 1), vm.state.value.categoryCounts)
        server.stop(0)
    }
}
