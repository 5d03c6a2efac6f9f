/*
 * Checks the data-layer rules directly: M3U parsing, XMLTV guide selection, Xtream address
 * parsing, completion of a playback entry, and the PlaylistRepository limit and its handling of a
 * broken saved value. It also checks the message shown when a wrong Xtream password ends in a
 * non-Xtream load. Only the last test launches the activity; the others use ChiuAppTest for the
 * Robolectric context and server.
 */
package com.fenvavan.player

import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.EpgParser
import com.fenvavan.player.data.M3uParser
import com.fenvavan.player.data.PlaybackEntry
import com.fenvavan.player.data.Playlist
import com.fenvavan.player.data.PlaylistRepository
import com.fenvavan.player.data.XtreamCredentials
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsing and bookkeeping rules that the jobs rest on, with their edge and error paths. */
class RulesTest : ChiuAppTest() {
    @Test fun m3uNamesGroupsGuideAddressAndPreview() {
        val parser = M3uParser()
        val previews = mutableListOf<Int>()
        // The callback reports the sizes of previews; with 2 as the second argument, the single
        // preview of size 2 asserted below comes after the first two channels, and the third
        // channel adds no call.
        val channels = parser.parse(
            """
            #EXTM3U x-tvg-url="http://b/guia.xml" url-tvg="http://a/guia.xml"
            #EXTINF:-1 tvg-id="um" tvg-name="Nome TVG" group-title="Filmes",
            http://s/1.ts
            http://s/2.ts
            #EXTINF:-1 tvg-logo="http://l/3.png",Canal, Três
            http://s/3.ts
            """.trimIndent().reader(), 2) { previews += it.size }
        // The header carries two guide attributes, and url-tvg is chosen though x-tvg-url comes
        // first.
        assertEquals("http://a/guia.xml", parser.epgUrl)
        // tvg-name wins over the title after the comma. A URL line with no EXTINF before it takes
        // the URL as its name. A title that contains a comma keeps only the trimmed text after the
        // last comma.
        assertEquals(listOf("Nome TVG", "http://s/2.ts", "Três"), channels.map { it.name })
        // An entry with no group-title falls into "Sem categoria".
        assertEquals(listOf("Filmes", "Sem categoria", "Sem categoria"), channels.map { it.group })
        assertEquals("http://l/3.png", channels[2].logoUrl)
        assertEquals(listOf(2), previews)
    }

    @Test fun epgKeepsCurrentAndEarliestNextPerNormalizedId() {
        val xml = """<tv>
            <programme start="20260101100000 +0000" stop="20260101110000 +0000" channel="Rádio TV"><title>Antes</title></programme>
            <programme start="20260101110000 +0000" stop="20260101120000 +0000" channel="Rádio TV"><title>Agora</title></programme>
            <programme start="20260101130000 +0000" stop="20260101140000 +0000" channel="Rádio TV"><title>Mais tarde</title></programme>
            <programme start="20260101120000 +0000" stop="20260101130000 +0000" channel="Rádio TV"><title>Depois</title></programme>
            <programme start="20260101120000 +0000" stop="20260101130000 +0000" channel="outro"><title></title></programme>
            </tv>"""
        val now = java.time.Instant.parse("2026-01-01T11:30:00Z").toEpochMilli()
        // At 11:30, Agora (11:00 to 12:00) is current and Antes has ended. Depois at 12:00 is next
        // even though Mais tarde, at 13:00, comes earlier in the file. The channel id "Rádio TV"
        // is matched against the wanted id radiotv, and outro, whose only programme is later and
        // untitled, is absent from the result.
        val guide = EpgParser().parse(xml.byteInputStream(), setOf("radiotv", "outro"), now)
        assertEquals(setOf("radiotv"), guide.keys)
        assertEquals("Agora", guide.getValue("radiotv").nowTitle)
        assertEquals("Depois", guide.getValue("radiotv").nextTitle)
    }

    @Test fun xtreamAddressesAndCompletion() {
        val credentials = XtreamCredentials.fromPlaylistUrl("http://h.example:8080/get.php?username=a%20b&password=p&type=m3u")
        // The query is URL-decoded (a%20b becomes "a b") and the port stays in the host.
        assertEquals(XtreamCredentials("http://h.example:8080", "a b", "p"), credentials)
        // A path other than get.php gives null, and so does a missing password.
        assertNull(XtreamCredentials.fromPlaylistUrl("http://h.example/lista.m3u?username=a&password=p"))
        assertNull(XtreamCredentials.fromPlaylistUrl("http://h.example/get.php?username=a"))
        val entry = PlaybackEntry("k", ContentKind.MOVIES, "t", "u", "g", positionMs = 91_000, durationMs = 100_000)
        // Completion turns true between 91% and 92% of the duration: 91 000 of 100 000 ms is not
        // complete, but 92 000 is.
        assertFalse(entry.completed)
        assertTrue(entry.copy(positionMs = 92_000).completed)
        // Progress is capped at 1 even past the duration.
        assertEquals(1f, entry.copy(positionMs = 150_000).progress)
    }

    @Test fun repositoryLimitAndBackupCopy() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val repository = PlaylistRepository(context)
        repeat(PlaylistRepository.MAX_PLAYLISTS) { repository.add("L$it", "http://x/$it") }
        // The 101st add returns a failed Result carrying the message instead of throwing.
        assertEquals("Limite de 100 listas atingido", repository.add("Mais", "http://x").exceptionOrNull()?.message)
        context.getSharedPreferences("chiu_player", 0).edit().putString("playlists", "{quebrado").commit()
        // The list still has 100 entries even though the value stored under "playlists" is no
        // longer valid JSON.
        assertEquals(100, repository.playlists.size)
    }

    @Test fun wrongXtreamPasswordFallsBackToM3uAndShowsServerAnswer() {
        launch()
        val vm = viewModel()
        // With the password changed, ChiuStub answers HTTP 401 to every Xtream call.
        vm.load(Playlist("x", "Errada", stub.xtreamUrl.replace("senha123", "errada")))
        // The load answers asynchronously, so the message is awaited with eventually.
        eventually { vm.state.value.message?.startsWith("Não foi possível abrir a lista") == true }
        assertEquals("Não foi possível abrir a lista: Servidor da lista respondeu HTTP 401", vm.state.value.message)
        assertFalse(vm.state.value.isXtream)
    }
}
