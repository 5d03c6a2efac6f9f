/*
 * Holds the player screen's whole UI state in one StateFlow of ChiuState and changes it in
 * response to playlist edits, remote panel sync, playlist loading, section and category browsing,
 * detail screens, EPG and playback history. A playlist is loaded through the Xtream API when
 * credentials can be read from its address, and as an M3U file otherwise or when the Xtream
 * category request fails. Network and disk work runs on Dispatchers.IO inside viewModelScope
 * coroutines, and each result is copied into the state afterwards. The Xtream client, the cache
 * aliases and the running section and catalog jobs are shared between calls, so load must run
 * before selectXtreamSection or loadXtreamCategory, which do nothing without a client.
 */
package com.fenvavan.player.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavan.player.data.Channel
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.EpgInfo
import com.fenvavan.player.data.EpgParser
import com.fenvavan.player.data.M3uParser
import com.fenvavan.player.data.MediaCategory
import com.fenvavan.player.data.PlaybackEntry
import com.fenvavan.player.data.PlaybackHistory
import com.fenvavan.player.data.Playlist
import com.fenvavan.player.data.PlaylistRepository
import com.fenvavan.player.data.XtreamClient
import com.fenvavan.player.data.XtreamCredentials
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Almost every change reads mutableState.value, copies it and writes it back, so each method only
 * touches the fields it names and leaves the rest as they were.
 */
class ChiuViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set by load and cleared to null when Xtream categories fail; the Xtream-only methods below
     * return early while it is null.
     */
    private var xtreamClient: XtreamClient? = null
    private val repository = PlaylistRepository(application)
    private val playbackHistory = PlaybackHistory(application)
    /**
     * Starts with the stored playlists only; every other field keeps the ChiuState defaults until
     * init or load fills it.
     */
    internal val mutableState = MutableStateFlow(ChiuState(playlists = repository.playlists))
    val state: StateFlow<ChiuState> = mutableState.asStateFlow()
    /**
     * Holds JSON objects mapping category name to item count, stored under keys such as
     * "id:abc_MOVIES" so cached counts can appear before the catalog finishes loading.
     */
    private val categoryCountPrefs: SharedPreferences = application.getSharedPreferences("chiu_category_counts", Context.MODE_PRIVATE)
    /**
     * Empty until the first load, so before then cached counts read as empty and writes are
     * skipped.
     */
    private var currentPlaylistCacheAliases: List<String> = emptyList()
    // The running section load and its catalog index; choosing another section cancels both, so
    // their late answers never overwrite the section on screen.
    internal var sectionJob: Job? = null
    internal var catalogIndexJob: Job? = null

    /**
     * History is read first so the recent lists exist before any section is chosen; syncRemote
     * only launches a coroutine and does not block construction.
     */
    init {
        refreshHistory()
        syncRemote()
    }

    /**
     * Read from the repository on every access; fetchRemote uses it inside syncRemote's
     * runCatching, so a NoSuchAlgorithmException ends up in the sync failure message.
     */
    val internalDeviceId: String
        @Throws(NoSuchAlgorithmException::class)
        get() = repository.deviceId

    // Keys under which the category counts of a playlist are cached (by id, address and name).
    private fun playlistCacheAliases(playlist: Playlist): List<String> = buildList {
        if (playlist.id.isNotBlank()) add("id:${playlist.id.trim()}")
        if (playlist.url.isNotBlank()) add("url:${playlist.url.trim().lowercase(Locale.ROOT).hashCode()}")
        if (playlist.name.isNotBlank()) add("name:${playlist.name.trim().lowercase(Locale.ROOT)}")
    }.distinct()

    private fun categoryCountCacheKey(alias: String, kind: ContentKind): String = "${alias}_${kind.name}"

    /**
     * Blank or malformed text gives an empty map. optInt returns -1 for values it cannot read as a
     * number, and these are dropped, so {"Ação":12,"X":"a"} becomes {Ação=12}.
     */
    private fun parseCachedCategoryCounts(raw: String?): Map<String, Int> {
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching {
            val obj = JSONObject(raw)
            buildMap {
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = obj.optInt(key, -1)
                    if (value >= 0) put(key, value)
                }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Aliases are tried in id, url, name order and the first non-empty map wins, so counts saved
     * under the name are still found when the id differs.
     */
    internal fun readCachedCategoryCounts(kind: ContentKind): Map<String, Int> {
        for (alias in currentPlaylistCacheAliases) {
            val cached = parseCachedCategoryCounts(categoryCountPrefs.getString(categoryCountCacheKey(alias, kind), null))
            if (cached.isNotEmpty()) return cached
        }
        return emptyMap()
    }

    /**
     * The same JSON is written under every alias so any of them finds it later. An empty map never
     * overwrites an earlier one, and commit() writes synchronously on the calling coroutine's
     * thread.
     */
    private fun writeCachedCategoryCounts(kind: ContentKind, counts: Map<String, Int>) {
        if (currentPlaylistCacheAliases.isEmpty() || counts.isEmpty()) return
        val obj = JSONObject()
        counts.forEach { (name, count) -> if (count >= 0) obj.put(name, count) }
        val raw = obj.toString()
        val editor = categoryCountPrefs.edit()
        currentPlaylistCacheAliases.forEach { alias -> editor.putString(categoryCountCacheKey(alias, kind), raw) }
        editor.commit()
    }

    /**
     * recentFor reads these copies rather than the history store, so this must run after every
     * save or clear and before a section is shown.
     */
    private fun refreshHistory() {
        mutableState.value = mutableState.value.copy(
            recentMovies = playbackHistory.list(ContentKind.MOVIES),
            recentSeries = playbackHistory.list(ContentKind.SERIES)
        )
    }

    /**
     * Only movies and series have a recent list; any other kind gets an empty one.
     */
    internal fun recentFor(kind: ContentKind): List<PlaybackEntry> = when (kind) {
        ContentKind.MOVIES -> mutableState.value.recentMovies
        ContentKind.SERIES -> mutableState.value.recentSeries
        else -> emptyList()
    }

    fun playbackEntry(key: String): PlaybackEntry? = playbackHistory.find(key)

    /**
     * Example: while movies are on screen, clearing MOVIES leaves recentCount at 0, drops the
     * recent channels and the recent count; clearing SERIES instead leaves the channels alone and
     * re-adds the movies' recent count.
     */
    fun clearPlaybackHistory(kind: ContentKind) {
        if (kind == ContentKind.LIVE) return
        playbackHistory.clear(kind)
        refreshHistory()
        // Counted for the section on screen, which may differ from the kind being cleared.
        val recentCount = recentFor(mutableState.value.contentKind).size
        // The recent pseudo-category is removed and then re-added only if history still holds
        // entries for the section on screen.
        val withoutRecent = mutableState.value.categoryCounts - RECENT_CATEGORY_NAME
        mutableState.value = mutableState.value.copy(
            channels = if (mutableState.value.contentKind == kind) {
                mutableState.value.channels.filterNot { it.group == RECENT_CATEGORY_NAME }
            } else {
                mutableState.value.channels
            },
            categoryCounts = if (recentCount > 0) withoutRecent + (RECENT_CATEGORY_NAME to recentCount) else withoutRecent
        )
    }

    /**
     * A missing or completed entry gives 0, so finished titles start again from the beginning.
     */
    fun resumePosition(key: String): Long {
        val entry = playbackHistory.find(key) ?: return 0L
        return if (!entry.completed) entry.positionMs else 0L
    }

    fun savePlayback(
        kind: ContentKind,
        historyKey: String,
        title: String,
        streamUrl: String,
        group: String,
        imageUrl: String?,
        positionMs: Long,
        durationMs: Long
    ) {
        // Live channels and entries without a stream are never stored; negative positions and
        // durations are saved as 0 and the entry is stamped with the current time.
        if (kind == ContentKind.LIVE || streamUrl.isBlank()) return
        playbackHistory.save(
            PlaybackEntry(
                historyKey,
                kind,
                title,
                streamUrl,
                group,
                imageUrl,
                positionMs.coerceAtLeast(0L),
                durationMs.coerceAtLeast(0L),
                System.currentTimeMillis()
            )
        )
        // Only the recent lists are refreshed here; category counts change at the next section
        // switch or catalog load.
        refreshHistory()
    }

    /**
     * The repository's error message, if any, is shown; a successful add clears the message
     * because exceptionOrNull() is then null.
     */
    fun addPlaylist(name: String, url: String): Boolean {
        if (name.isBlank() || url.isBlank()) {
            mutableState.value = mutableState.value.copy(message = "Preencha o nome e o endereço da lista")
            return false
        }
        val result = repository.add(name, url)
        mutableState.value = mutableState.value.copy(playlists = repository.playlists, message = result.exceptionOrNull()?.message)
        return result.isSuccess
    }

    fun editPlaylist(id: String, name: String, url: String) {
        // Both "http" and "https" addresses pass this prefix test, which ignores case.
        if (name.isBlank() || !url.startsWith("http", ignoreCase = true)) {
            mutableState.value = mutableState.value.copy(message = "Nome e URL válidos são obrigatórios")
            return
        }
        repository.edit(id, name, url)
        mutableState.value = mutableState.value.copy(playlists = repository.playlists, message = null)
    }

    fun removePlaylist(id: String) {
        repository.remove(id)
        mutableState.value = mutableState.value.copy(playlists = repository.playlists)
    }

    /**
     * Any failure in fetchRemote, whether network, JSON or the status check, ends in the failure
     * branch. A reply without authorization still marks the sync as successful and updates the
     * device code and password, but leaves the stored playlists unchanged.
     */
    fun syncRemote(): Job = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(isSyncing = true, message = null)
        runCatching { withContext(Dispatchers.IO) { fetchRemote() } }
            .onSuccess { remote ->
                repository.markRemoteSyncSuccess()
                if (remote.authorized) repository.replaceFromRemote(remote.playlists)
                mutableState.value = mutableState.value.copy(
                    playlists = repository.playlists,
                    isSyncing = false,
                    deviceCode = remote.shortCode,
                    devicePassword = remote.devicePassword,
                    authorized = remote.authorized,
                    message = if (remote.authorized) null else "Aguardando autorização no painel"
                )
            }
            .onFailure {
                mutableState.value = mutableState.value.copy(isSyncing = false, message = "Falha ao sincronizar painel: ${it.message}")
            }
    }

    /**
     * All catalog, detail and EPG fields are reset and the section goes back to LIVE before any
     * request, so nothing from the previous playlist remains on screen while the new one loads.
     */
    fun load(playlist: Playlist): Job = viewModelScope.launch {
        // Set first so that every cache read and write during this playlist uses its keys.
        currentPlaylistCacheAliases = playlistCacheAliases(playlist)
        refreshHistory()
        xtreamClient = XtreamCredentials.fromPlaylistUrl(playlist.url)?.let(::XtreamClient)
        mutableState.value = mutableState.value.copy(
            isLoadingPlaylist = true,
            channels = emptyList(),
            groups = emptyList(),
            catalogIndex = emptyList(),
            categoryCounts = emptyMap(),
            isLoadingCatalog = false,
            movieDetails = null,
            isLoadingMovie = false,
            seriesDetails = null,
            isLoadingSeries = false,
            isXtream = xtreamClient != null,
            contentKind = ContentKind.LIVE,
            epg = emptyMap(),
            isLoadingCategory = false,
            isLoadingEpg = false,
            message = null
        )
        val client = xtreamClient
        // Without Xtream credentials in the address, the playlist is read as M3U.
        if (client == null) {
            loadM3u(playlist)
            return@launch
        }
        // On success the live categories are listed, and channels stay empty until a category is
        // picked. On failure the client is dropped and the same address is tried as M3U.
        runCatching { withContext(Dispatchers.IO) { client.categories(ContentKind.LIVE) } }
            .onSuccess { groups ->
                mutableState.value = mutableState.value.copy(
                    isLoadingPlaylist = false,
                    channels = emptyList(),
                    groups = groups,
                    isXtream = true
                )
            }
            .onFailure { xtreamClient = null; loadM3u(playlist) }
    }


    /**
     * The earlier section and catalog jobs are cancelled before the new one starts. Cached counts
     * are shown at once and are replaced when the catalog index finishes.
     */
    fun selectXtreamSection(kind: ContentKind) {
        val client = xtreamClient ?: return
        refreshHistory()
        sectionJob?.cancel(); catalogIndexJob?.cancel()
        sectionJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                contentKind = kind,
                channels = emptyList(),
                groups = emptyList(),
                categoryCounts = readCachedCategoryCounts(kind),
                isLoadingPlaylist = true,
                message = null
            )
            runCatching { withContext(Dispatchers.IO) { client.categories(kind) } }
                .onSuccess { categories ->
                    // The recent pseudo-category goes first for movies and series once history
                    // holds entries of that kind.
                    val recent = if (recentFor(kind).isNotEmpty()) listOf(MediaCategory(RECENT_CATEGORY_ID, RECENT_CATEGORY_NAME)) else emptyList()
                    mutableState.value = mutableState.value.copy(groups = recent + categories, isLoadingPlaylist = false)
                    // Kept in catalogIndexJob so that the next section switch cancels it as well.
                    if (kind == ContentKind.MOVIES || kind == ContentKind.SERIES) catalogIndexJob = loadCatalogIndex(kind, categories)
                }
                .onFailure {
                    // runCatching also catches cancellation; ensureActive rethrows it here so a
                    // cancelled section does not write its error over the new one.
                    ensureActive()
                    mutableState.value = mutableState.value.copy(isLoadingPlaylist = false, message = it.message)
                }
        }
    }

    /**
     * Counts are made per category from the index items whose group equals the category name.
     * Example: categories Ação and Drama, 3 Ação items, none for Drama and 2 recent movies give
     * {Ação=3, Drama=0, Vistos anteriormente=2}, which is cached and then shown.
     */
    internal fun loadCatalogIndex(kind: ContentKind, categories: List<MediaCategory>): Job = viewModelScope.launch {
        val client = xtreamClient ?: return@launch
        val recentCount = recentFor(kind).size
        val recentMap = if (recentCount > 0) mapOf(RECENT_CATEGORY_NAME to recentCount) else emptyMap()
        // Shows the previous or cached counts, plus the recent count, while the index is being
        // fetched.
        val countsWhileRefreshing = mutableState.value.categoryCounts + recentMap
        mutableState.value = mutableState.value.copy(
            catalogIndex = emptyList(),
            categoryCounts = countsWhileRefreshing,
            isLoadingCatalog = true
        )
        val index = withContext(Dispatchers.IO) { loadCatalogIndex(client, kind, categories) }
        val counts = categories.associate { category -> category.name to index.count { it.group == category.name } } + recentMap
        writeCachedCategoryCounts(kind, counts)
        mutableState.value = mutableState.value.copy(
            catalogIndex = index,
            categoryCounts = counts,
            isLoadingCatalog = false
        )
    }

    /**
     * There are three paths. The recent pseudo-category comes from history and works even without
     * a client. Movies or series already present in the catalog index are shown without a request.
     * Anything else is fetched from the server.
     */
    fun loadXtreamCategory(category: MediaCategory) {
        val kind = mutableState.value.contentKind
        if (category.id == RECENT_CATEGORY_ID) {
            val recent = recentFor(kind).map { it.asChannel() }
            mutableState.value = mutableState.value.copy(
                channels = recent,
                movieDetails = null,
                seriesDetails = null,
                isLoadingCategory = false,
                message = null
            )
            return
        }
        val client = xtreamClient ?: return
        val indexedChannels = mutableState.value.catalogIndex.filter { it.group == category.name }
        if ((kind == ContentKind.MOVIES || kind == ContentKind.SERIES) && indexedChannels.isNotEmpty()) {
            mutableState.value = mutableState.value.copy(
                channels = indexedChannels,
                isLoadingCategory = false,
                message = null
            )
            return
        }
        // This coroutine is not kept in sectionJob, so switching section does not cancel it.
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                channels = emptyList(),
                movieDetails = null,
                seriesDetails = null,
                isLoadingCategory = true,
                message = null
            )
            runCatching { withContext(Dispatchers.IO) { client.items(kind, category) } }
                .onSuccess { channels ->
                    val catalogAfterLoad = if (kind == ContentKind.MOVIES || kind == ContentKind.SERIES) {
                        val previous = mutableState.value.catalogIndex
                        // Old index entries with the same stream address are replaced and the
                        // fetched ones are appended: [A(u1), B(u2)] merged with [B'(u2), C(u3)]
                        // gives [A, B', C].
                        previous.filterNot { old -> channels.any { it.streamUrl == old.streamUrl } } + channels
                    } else {
                        mutableState.value.catalogIndex
                    }
                    val countsAfterLoad = if (kind == ContentKind.MOVIES || kind == ContentKind.SERIES) {
                        // The fetched size overrides the category's count, for example Drama=0
                        // becoming Drama=14 after 14 items arrive.
                        mutableState.value.categoryCounts + (category.name to channels.size)
                    } else {
                        mutableState.value.categoryCounts
                    }
                    if (kind == ContentKind.MOVIES || kind == ContentKind.SERIES) {
                        writeCachedCategoryCounts(kind, countsAfterLoad)
                    }
                    mutableState.value = mutableState.value.copy(
                        channels = channels,
                        catalogIndex = catalogAfterLoad,
                        categoryCounts = countsAfterLoad,
                        isLoadingCategory = false
                    )
                    // For live channels, the EPG is requested from the client's address only when
                    // at least one channel has a non-blank tvg id.
                    if (kind == ContentKind.LIVE) {
                        channels.mapNotNull { it.tvgId?.takeIf(String::isNotBlank) }.toSet()
                            .takeIf { it.isNotEmpty() }
                            ?.let { loadEpg(client.epgUrl(), it) }
                    }
                }
                .onFailure {
                    mutableState.value = mutableState.value.copy(isLoadingCategory = false, message = "Não foi possível carregar esta categoria: ${it.message}")
                }
        }
    }

    fun loadMovieDetails(channel: Channel) {
        val client = xtreamClient ?: return
        // Example: ".../movie/u/p/1234.mkv?x=1" loses its query, then keeps the text after the
        // last slash, "1234.mkv", then the text before the dot, "1234".
        val id = channel.streamUrl.substringBefore('?').substringAfterLast('/').substringBefore('.')
        if (id.isBlank()) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(movieDetails = null, isLoadingMovie = true, message = null)
            runCatching { withContext(Dispatchers.IO) { client.movieDetails(id) } }
                .onSuccess { mutableState.value = mutableState.value.copy(movieDetails = it.copy(streamUrl = channel.streamUrl), isLoadingMovie = false) }
                .onFailure { mutableState.value = mutableState.value.copy(isLoadingMovie = false, message = "Não foi possível abrir os detalhes do filme: ${it.message}") }
        }
    }

    fun clearMovieDetails() { mutableState.value = mutableState.value.copy(movieDetails = null, isLoadingMovie = false) }

    fun loadSeriesDetails(channel: Channel) {
        val client = xtreamClient ?: return
        val id = channel.streamUrl.removePrefix("xtream-series://")
        if (!channel.streamUrl.startsWith("xtream-series://") || id.isBlank()) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(seriesDetails = null, isLoadingSeries = true, message = null)
            runCatching { withContext(Dispatchers.IO) { client.seriesDetails(id) } }
                .onSuccess { mutableState.value = mutableState.value.copy(seriesDetails = it, isLoadingSeries = false) }
                .onFailure { mutableState.value = mutableState.value.copy(isLoadingSeries = false, message = "Não foi possível abrir a série: ${it.message}") }
        }
    }

    fun clearSeriesDetails() { mutableState.value = mutableState.value.copy(seriesDetails = null, isLoadingSeries = false) }

    /**
     * The callback receives null right away when there is no client or no labels, and also when
     * the lookup throws; otherwise it runs after findLiveChannel finishes on the IO dispatcher.
     */
    fun resolveLiveChannel(labels: List<String>, onResult: (Channel?) -> Unit) {
        val client = xtreamClient ?: run { onResult(null); return }
        if (labels.isEmpty()) { onResult(null); return }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { findLiveChannel(client, labels) } }
                .onSuccess(onResult)
                .onFailure { onResult(null) }
        }
    }

    /**
     * Channels appear in stages: first a preview from the parser callback, then the full list,
     * which replaces the preview. Error text falls back to the exception's class name when the
     * exception has no message.
     */
    private fun loadM3u(playlist: Playlist) = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(isLoadingPlaylist = true, isXtream = false, channels = emptyList(), groups = emptyList(), message = null)
        runCatching {
            withContext(Dispatchers.IO) {
                // The preview callback runs on the IO dispatcher and may fire before parsing ends.
                // update() applies the copy atomically, so a concurrent change is not lost.
                downloadAndParse(playlist.url) { preview -> mutableState.update { it.copy(channels = preview) } }
            }
        }
            .onSuccess { loaded ->
                mutableState.value = mutableState.value.copy(
                    isLoadingPlaylist = false,
                    channels = loaded.channels,
                    message = if (loaded.channels.isEmpty()) "A lista foi recebida, mas nenhum canal M3U foi encontrado." else null
                )
                // Ids are trimmed and de-duplicated; blank ones are skipped.
                val ids = loaded.channels.mapNotNull { it.tvgId?.trim()?.takeIf { id -> id.isNotEmpty() } }.toSet()
                // The EPG address declared in the M3U is used first; otherwise one is built from a
                // get.php address, and no EPG is loaded if neither exists.
                val epgAddress = loaded.epgUrl ?: deriveXtreamEpgUrl(playlist.url)
                if (!epgAddress.isNullOrBlank() && ids.isNotEmpty()) loadEpg(epgAddress, ids)
            }
            .onFailure {
                mutableState.value = mutableState.value.copy(isLoadingPlaylist = false, message = "Não foi possível abrir a lista: ${it.message ?: it.javaClass.simpleName}")
            }
    }

    /**
     * A success replaces the whole EPG map; a failure only clears the loading flag and keeps the
     * previous map.
     */
    private fun loadEpg(address: String, ids: Set<String>): Job = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(isLoadingEpg = true)
        runCatching { withContext(Dispatchers.IO) { downloadEpg(address, ids) } }
            .onSuccess { mutableState.value = mutableState.value.copy(epg = it, isLoadingEpg = false) }
            .onFailure { mutableState.value = mutableState.value.copy(isLoadingEpg = false) }
    }

    /**
     * Blocking; it is called only inside withContext(Dispatchers.IO). The panel address can be
     * replaced through the "chiu.panelUrl" system property. HTTP 403 means the device is not
     * authorized yet, while any other non-2xx status throws with the panel's "error" text or "HTTP
     * code".
     */
    internal fun fetchRemote(): RemoteSyncResult {
        val connection = (URL(System.getProperty("chiu.panelUrl") ?: PANEL_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 10_000; readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
        }
        // Declared outside the try so that it can be used after the finally block; it is always
        // assigned unless the try throws.
        val code: Int
        val body = try {
            connection.outputStream.bufferedWriter().use { it.write(JSONObject().put("action", "sync").put("deviceId", internalDeviceId).toString()) }
            code = connection.responseCode
            (if (code in 200..299) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
        val root = JSONObject(body)
        val shortCode = root.nullableString("shortCode"); val password = root.nullableString("devicePassword")
        if (code == HttpURLConnection.HTTP_FORBIDDEN) return RemoteSyncResult(emptyList(), shortCode, password, false)
        check(code in 200..299) { root.optString("error", "HTTP $code") }
        val array = root.getJSONArray("playlists")
        // Each playlist needs id, name and url, or a JSONException fails the whole sync. updatedAt
        // defaults to the current time and authorized defaults to true.
        return RemoteSyncResult((0 until array.length()).map { i -> val item = array.getJSONObject(i); Playlist(item.getString("id"), item.getString("name"), item.getString("url"), item.optLong("updatedAt", System.currentTimeMillis())) }, shortCode, password, root.optBoolean("authorized", true))
    }

    /**
     * Blocking. Any non-2xx status throws with that status, and the EPG address is read from the
     * parser only after parsing has finished.
     */
    internal fun downloadAndParse(address: String, onPreviewReady: (List<Channel>) -> Unit): LoadedPlaylist {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 30_000; instanceFollowRedirects = true
            setRequestProperty("User-Agent", "ChiuPlayer/1.5"); setRequestProperty("Accept", "application/x-mpegURL, audio/mpegurl, text/plain, */*")
        }
        try {
            check(connection.responseCode in 200..299) { "Servidor da lista respondeu HTTP ${connection.responseCode}" }
            val parser = M3uParser()
            val channels = connection.inputStream.bufferedReader().use { parser.parse(it, 300, onPreviewReady) }
            return LoadedPlaylist(channels, parser.epgUrl)
        } finally { connection.disconnect() }
    }

    /**
     * Setting Accept-Encoding by hand stops HttpURLConnection from unzipping the body itself, so
     * the stream is wrapped in GZIPInputStream when the reply says gzip or the address ends in
     * ".gz".
     */
    internal fun downloadEpg(address: String, ids: Set<String>): Map<String, EpgInfo> {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 45_000; instanceFollowRedirects = true
            setRequestProperty("User-Agent", "ChiuPlayer/1.5"); setRequestProperty("Accept-Encoding", "gzip")
        }
        try {
            check(connection.responseCode in 200..299) { "EPG HTTP ${connection.responseCode}" }
            val raw = connection.inputStream
            val source = if (connection.contentEncoding?.contains("gzip", true) == true || address.endsWith(".gz", true))
                GZIPInputStream(raw) else raw
            return source.use { EpgParser().parse(it, ids) }
        } finally { connection.disconnect() }
    }

    // Builds the xmltv.php address from an Xtream get.php playlist address, if it carries credentials.
    private fun deriveXtreamEpgUrl(address: String): String? = runCatching {
        val url = URL(address)
        // Only addresses whose path ends in /get.php are turned into EPG addresses; any other
        // path, or a malformed address, yields null.
        if (!url.path.endsWith("/get.php", true)) return@runCatching null
        // Pairs without '=' or with an empty name are dropped, and names and values are
        // URL-decoded; if a name repeats, toMap keeps the last value.
        val params = (url.query ?: "").split('&').mapNotNull { p ->
            val i = p.indexOf('=')
            if (i <= 0) null
            else URLDecoder.decode(p.substring(0, i), "UTF-8") to URLDecoder.decode(p.substring(i + 1), "UTF-8")
        }.toMap()
        val user = params["username"] ?: return@runCatching null
        val pass = params["password"] ?: return@runCatching null
        // The port is written only when it is explicit and not the scheme's default: a get.php
        // address on port 8080 with username=a and password=b%2Bc becomes the same scheme and host
        // with :8080/xmltv.php?username=a&password=b%2Bc.
        val port = if (url.port > 0 && url.port != url.defaultPort) ":${url.port}" else ""
        "${url.protocol}://${url.host}$port/xmltv.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}"
    }.getOrNull()

    companion object {
        const val MANAGEMENT_URL = "https://panel.example/"
        private const val PANEL_URL = "https://api.panel.example/functions/v1/sync"
        // The id marks a click on the recent pseudo-category, and the name is used as its group
        // and as its key in categoryCounts.
        internal const val RECENT_CATEGORY_ID = "__recent__"
        internal const val RECENT_CATEGORY_NAME = "Vistos anteriormente"
        // A missing key, a JSON null, a blank value or the literal text "null" in any case all
        // give null; any other value is returned trimmed.
        private fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
    }
}
