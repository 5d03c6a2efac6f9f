/*
 * Fetches data from an Xtream-style player API over HTTP and turns the JSON replies into category
 * lists, playable channel entries, and movie and series detail records. Every API call goes
 * through requestText, which builds a query with the URL-encoded credentials and action;
 * requestArray and requestObject then parse the reply. Movie listings from items or catalogIndex
 * record each movie's URL in movieStreamUrls, and movieDetails reuses that URL when one exists, so
 * the listing and the detail view share a URL. Series listings carry placeholder URLs, and
 * seriesDetails builds the real per-episode URLs. All calls block on the network and throw on
 * non-2xx replies or JSON that does not parse.
 */
package com.fenvavan.player.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class XtreamClient(private val credentials: XtreamCredentials) {
    // Movie stream URLs seen in catalog listings, keyed by stream id
    private val movieStreamUrls = mutableMapOf<String, String>()

    /**
     * Array entries that are not objects are skipped, as are entries whose id or name is empty
     * after trimming.
     */
    fun categories(kind: ContentKind): List<MediaCategory> {
        val action = when (kind) {
            ContentKind.LIVE -> "get_live_categories"
            ContentKind.MOVIES -> "get_vod_categories"
            ContentKind.SERIES -> "get_series_categories"
        }
        val json = requestArray(action)
        return buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                val id = item.optString("category_id").trim()
                val name = item.optString("category_name").trim()
                if (id.isNotEmpty() && name.isNotEmpty()) add(MediaCategory(id, name))
            }
        }
    }

    /**
     * The server is asked for one category, and parseItems filters again on the client side.
     * Entries with no category_id still pass that filter.
     */
    fun items(kind: ContentKind, category: MediaCategory): List<Channel> {
        val action = actionFor(kind)
        val json = requestArray(action, category.id)
        return parseItems(kind, json, mapOf(category.id to category.name), requiredCategoryId = category.id)
    }

    /**
     * Fetches the whole list with no category parameter. Groups are named from the given
     * categories, and an id missing from them shows as the raw id.
     */
    fun catalogIndex(kind: ContentKind, categories: List<MediaCategory>): List<Channel> {
        val action = actionFor(kind)
        val categoryNames = categories.associate { it.id to it.name }
        return parseItems(kind, requestArray(action), categoryNames, requiredCategoryId = null)
    }

    fun movieDetails(streamId: String): MovieDetails {
        val json = requestObject("get_vod_info", "vod_id" to streamId)
        val info = json.optJSONObject("info") ?: JSONObject()
        val movieData = json.optJSONObject("movie_data") ?: JSONObject()
        // The id reported by the server wins, and the requested id is used only when movie_data
        // has none.
        val resolvedId = movieData.optString("stream_id").ifBlank { streamId }
        // The extension is taken from movie_data, then from info, then defaults to "mp4".
        val extension = movieData.optString("container_extension").ifBlank { info.optString("container_extension") }.ifBlank { "mp4" }
        // The lookup uses the requested id, not resolvedId. It only hits after a movie listing has
        // passed through parseItems on this instance.
        val rememberedUrl = movieStreamUrls[streamId]
        val streamUrl = rememberedUrl ?: "${credentials.baseUrl}/movie/${enc(credentials.username)}/${enc(credentials.password)}/$resolvedId.$extension"

        return MovieDetails(
            streamId = resolvedId,
            name = info.firstText("name", "o_name") ?: movieData.optString("name").trim().ifBlank { "Filme" },
            coverUrl = info.firstText("movie_image", "cover_big"),
            synopsis = info.firstText("plot", "description"),
            cast = info.firstText("cast", "actors"),
            director = info.firstText("director"),
            duration = info.firstText("duration", "duration_secs"),
            genre = info.firstText("genre"),
            releaseDate = info.firstText("releasedate", "release_date", "year"),
            country = info.firstText("country", "production", "production_countries"),
            rating = info.firstText("rating", "rating_5based"),
            streamUrl = streamUrl
        )
    }

    /**
     * Returns the first key whose trimmed text is non-empty and not the word "null" in any case.
     * For example, with name " " and o_name "X", firstText("name", "o_name") gives "X". It returns
     * null when every key fails.
     */
    private fun JSONObject.firstText(vararg keys: String): String? {
        for (key in keys) {
            val value = optString(key).trim()
            if (value.isNotEmpty() && !value.equals("null", true)) return value
        }
        return null
    }

    fun seriesDetails(seriesId: String): SeriesDetails {
        val json = requestObject("get_series_info", "series_id" to seriesId)
        val info = json.optJSONObject("info") ?: JSONObject()
        val episodesBySeason = json.optJSONObject("episodes") ?: JSONObject()
        val episodes = mutableListOf<SeriesEpisode>()

        // Season keys are ordered by number, and non-numeric keys go last. For example, "10", "2"
        // and "x" become 2, 10, x. The list is sorted again by season and episode at the end.
        episodesBySeason.keys().asSequence().toList()
            .sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
            .forEach { seasonKey ->
                val array = episodesBySeason.optJSONArray(seasonKey) ?: return@forEach
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // The id is read as text first and then as a number. A missing or negative
                    // number gives a blank id, and that episode is skipped.
                    val episodeId = item.optString("id").ifBlank { item.optLong("id", -1L).takeIf { it >= 0L }?.toString().orEmpty() }
                    if (episodeId.isBlank()) continue
                    val episodeInfo = item.optJSONObject("info") ?: JSONObject()
                    // The episode's own season field wins. Otherwise the season key is used if it
                    // is numeric, and 0 if it is not.
                    val seasonNumber = item.optInt("season", seasonKey.toIntOrNull() ?: 0)
                    // When episode_num is absent, the 1-based position inside the season's array
                    // is used instead.
                    val episodeNumber = item.optInt("episode_num", index + 1)
                    val title = item.optString("title").trim().ifBlank { "Episódio $episodeNumber" }
                    // Both a missing and a blank extension fall back to "mp4".
                    val extension = item.optString("container_extension", "mp4").ifBlank { "mp4" }
                    val streamUrl = "${credentials.baseUrl}/series/${enc(credentials.username)}/${enc(credentials.password)}/$episodeId.$extension"

                    episodes.add(
                        SeriesEpisode(
                            id = episodeId,
                            title = title,
                            season = seasonNumber,
                            episode = episodeNumber,
                            streamUrl = streamUrl,
                            synopsis = episodeInfo.optString("plot").trim().ifEmpty { null },
                            duration = episodeInfo.optString("duration").trim().ifEmpty { null },
                            imageUrl = episodeInfo.optString("movie_image").trim().ifEmpty { null }
                        )
                    )
                }
            }

        return SeriesDetails(
            seriesId = seriesId,
            name = info.optString("name").trim().ifBlank { "Série" },
            coverUrl = info.optString("cover").trim().ifEmpty { null },
            synopsis = info.optString("plot").trim().ifEmpty { null },
            genre = info.optString("genre").trim().ifEmpty { null },
            releaseDate = info.optString("releaseDate").ifBlank { info.optString("release_date") }.trim().ifEmpty { null },
            rating = info.optString("rating").trim().ifEmpty { null },
            episodes = episodes.sortedWith(compareBy({ it.season }, { it.episode }))
        )
    }

    /**
     * Builds the XMLTV guide address with the encoded credentials. Nothing is fetched here.
     */
    fun epgUrl(): String =
        "${credentials.baseUrl}/xmltv.php?username=${enc(credentials.username)}&password=${enc(credentials.password)}"

    private fun actionFor(kind: ContentKind): String = when (kind) {
        ContentKind.LIVE -> "get_live_streams"
        ContentKind.MOVIES -> "get_vod_streams"
        ContentKind.SERIES -> "get_series"
    }

    /**
     * Turns a list reply into Channel entries. Entries without a usable id are dropped. For
     * movies, each built URL is also stored in movieStreamUrls as a side effect.
     */
    private fun parseItems(
        kind: ContentKind,
        json: JSONArray,
        categoryNames: Map<String, String>,
        requiredCategoryId: String? = null
    ): List<Channel> {
        return buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                val categoryId = item.optString("category_id").trim()
                // Filters only when a required id is given and the entry has a category. For
                // example, with required "5", an entry in "7" is skipped and an entry with no
                // category is kept.
                if (!requiredCategoryId.isNullOrBlank() && categoryId.isNotBlank() && categoryId != requiredCategoryId) continue

                val name = item.optString("name").trim().ifBlank { "Sem nome" }
                // The group is the category name if known, otherwise the raw id, otherwise "Sem
                // categoria".
                val group = categoryNames[categoryId] ?: categoryId.ifBlank { "Sem categoria" }
                val logo = when (kind) {
                    ContentKind.LIVE, ContentKind.MOVIES -> item.optString("stream_icon").takeIf(String::isNotBlank)
                    ContentKind.SERIES -> item.optString("cover").takeIf(String::isNotBlank)
                }
                val epgId = item.optString("epg_channel_id").takeIf(String::isNotBlank)
                val streamUrl = when (kind) {
                    ContentKind.LIVE -> {
                        // A missing stream_id reads as -1, and the continue skips the entry before
                        // anything is added.
                        val streamId = item.optLong("stream_id", -1L)
                        if (streamId < 0L) continue
                        "${credentials.baseUrl}/live/${enc(credentials.username)}/${enc(credentials.password)}/$streamId.ts"
                    }
                    ContentKind.MOVIES -> {
                        val streamId = item.optLong("stream_id", -1L)
                        if (streamId < 0L) continue
                        val extension = item.optString("container_extension", "mp4").ifBlank { "mp4" }
                        "${credentials.baseUrl}/movie/${enc(credentials.username)}/${enc(credentials.password)}/$streamId.$extension".also {
                            // The URL is stored under the decimal stream id, and a later listing
                            // of the same id overwrites it.
                            movieStreamUrls[streamId.toString()] = it
                        }
                    }
                    ContentKind.SERIES -> {
                        val seriesId = item.optLong("series_id", -1L)
                        // Series without a usable series_id are skipped in the same way.
                        if (seriesId < 0L) continue
                        // Placeholder URL; the series is resolved later through seriesDetails
                        "xtream-series://$seriesId"
                    }
                }
                add(Channel(name, streamUrl, group, logo, epgId))
            }
        }
    }

    private fun requestArray(action: String, categoryId: String? = null): JSONArray =
        JSONArray(requestText(action, if (categoryId.isNullOrBlank()) null else "category_id" to categoryId))

    private fun requestObject(action: String, extra: Pair<String, String>? = null): JSONObject =
        JSONObject(requestText(action, extra))

    /**
     * Both keys and values are URL-encoded before being appended. The base URL is inserted as
     * given.
     */
    private fun requestText(action: String, extra: Pair<String, String>? = null): String {
        val query = buildString {
            append("username=").append(enc(credentials.username))
            append("&password=").append(enc(credentials.password))
            append("&action=").append(enc(action))
            if (extra != null) {
                append('&').append(enc(extra.first)).append('=').append(enc(extra.second))
            }
        }
        val url = URL("${credentials.baseUrl}/player_api.php?$query")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            // Allows 10 seconds to connect and 45 seconds to read, so large catalog replies can
            // finish.
            connectTimeout = 10_000
            readTimeout = 45_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "ChiuPlayer/1.4")
        }
        try {
            // Reading responseCode sends the request and waits for the status.
            val code = connection.responseCode
            if (code !in 200..299) {
                // On any status outside 200–299 the body is not read, and the code appears in the
                // exception message.
                throw IllegalStateException("Xtream HTTP $code")
            }
            // Reads the whole body as UTF-8 text, and use closes the reader.
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect()
        }
    }

    /**
     * Uses form-style encoding, so a space becomes '+' and reserved characters become percent
     * escapes.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
