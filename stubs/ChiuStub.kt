/*
 * Stand-in for the outside servers that Chiu Player talks to, for the tests and the start command.
 * It is not part of the app. One process, two listeners on 127.0.0.1 (free ports):
 *  - the IPTV provider: Xtream player_api.php, get.php (M3U), xmltv.php, and the plain files of
 *    stubs/data (lista.m3u, guia.xml, logo.png), all computed from stubs/data/provider.json;
 *  - the remote panel: POST /functions/v1/sync (unknown device: 403 with a new short code and
 *    password; authorized device: its playlists), and POST /panel/authorize, what a user does on
 *    the panel's site, naming a short code and the playlists to hand to that device;
 *  - the update host: /update.json (from stubs/data/update.json) and the APK, over TLS with a
 *    certificate made for 127.0.0.1 at start, which trustThisStub() makes the JVM trust.
 * The app reaches it through the system properties chiu.panelUrl and chiu.updateManifest.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ChiuStub(private val data: File = File("stubs/data")) : AutoCloseable {
    private val provider = JSONObject(File(data, "provider.json").readText())
    private val user = provider.getString("username")
    private val pass = provider.getString("password")
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Pairing state of the panel: device id → its short code, password and, once authorized, playlists. */
    private class Device(val shortCode: String, val password: String, var playlists: JSONArray? = null)
    private val devices = ConcurrentHashMap<String, Device>()

    /** The update manifest; a test may change its fields. {https} stands for the TLS listener. */
    val update = JSONObject(File(data, "update.json").readText())
    /** The file served as the APK of the update, if any. */
    @Volatile var apk: File? = null

    val base get() = "http://127.0.0.1:${http.address.port}"
    val secureBase get() = "https://127.0.0.1:${https.address.port}"
    val xtreamUrl get() = "$base/get.php?username=${enc(user)}&password=${enc(pass)}&type=m3u_plus"
    val m3uUrl get() = "$base/lista.m3u"

    init {
        https.httpsConfigurator = HttpsConfigurator(serverContext)
        for (server in listOf(http, https)) {
            server.createContext("/") { exchange -> runCatching { route(exchange) }.onFailure { reply(exchange, 500, it.toString()) } }
            server.start()
        }
    }

    /** Points the app's panel and update addresses at this stub and trusts its certificate. */
    fun pointAppHere(): ChiuStub = apply {
        System.setProperty("chiu.panelUrl", "$base/functions/v1/sync")
        System.setProperty("chiu.updateManifest", "$base/update.json")
        trustThisStub()
    }

    /** Authorizes the device that holds shortCode, as a user does on the panel's site. */
    fun authorize(shortCode: String, playlists: Map<String, String>): Int {
        val body = JSONObject().put("shortCode", shortCode)
            .put("playlists", JSONArray(playlists.map { (name, url) -> JSONObject().put("name", name).put("url", url) }))
        val connection = URL("$base/panel/authorize").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"; connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return connection.responseCode.also { connection.disconnect() }
    }

    override fun close() { http.stop(0); https.stop(0) }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = params(exchange.requestURI.rawQuery)
        when {
            path == "/functions/v1/sync" -> sync(exchange)
            path == "/panel/authorize" -> authorizeRequest(exchange)
            path == "/update.json" -> json(exchange, 200, update.toString().replace("{https}", secureBase))
            path == "/Chiu-Player.apk" && exchange.httpContext.server is HttpsServer ->
                apk?.let { reply(exchange, 200, it.readBytes(), "application/vnd.android.package-archive") } ?: reply(exchange, 404, "sem APK")
            path == "/player_api.php" || path == "/get.php" || path == "/xmltv.php" ->
                if (query["username"] != user || query["password"] != pass) json(exchange, 401, """{"user_info":{"auth":0}}""")
                else when (path) {
                    "/get.php" -> reply(exchange, 200, m3u(), "audio/x-mpegurl")
                    "/xmltv.php" -> reply(exchange, 200, xmltv(), "application/xml")
                    else -> playerApi(exchange, query)
                }
            path == "/guia.xml" -> reply(exchange, 200, xmltv(), "application/xml")
            else -> {
                val file = File(data, path.removePrefix("/")).takeIf { path.length > 1 && !path.contains("..") && it.isFile && it.name.substringBefore('.') != "provider" }
                when {
                    file == null -> reply(exchange, 404, "não encontrado")
                    file.name.endsWith(".m3u") -> reply(exchange, 200, file.readText().replace("{base}", base), "audio/x-mpegurl")
                    else -> reply(exchange, 200, file.readBytes(), if (file.name.endsWith(".png")) "image/png" else "application/octet-stream")
                }
            }
        }
    }

    private fun sync(exchange: HttpExchange) {
        val deviceId = JSONObject(exchange.requestBody.readBytes().decodeToString()).optString("deviceId")
        if (deviceId.isBlank()) return json(exchange, 400, """{"error":"deviceId ausente"}""")
        val device = devices.getOrPut(deviceId) {
            Device(UUID.randomUUID().toString().filter(Char::isLetterOrDigit).take(6).uppercase(), (1000..9999).random().toString())
        }
        val playlists = device.playlists
        if (playlists == null) {
            json(exchange, 403, JSONObject().put("error", "Aparelho não autorizado").put("shortCode", device.shortCode).put("devicePassword", device.password).toString())
        } else {
            json(exchange, 200, JSONObject().put("authorized", true).put("shortCode", device.shortCode).put("playlists", playlists).toString())
        }
    }

    private fun authorizeRequest(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val device = devices.values.firstOrNull { it.shortCode == body.optString("shortCode") }
            ?: return json(exchange, 404, """{"error":"código desconhecido"}""")
        val given = body.getJSONArray("playlists")
        device.playlists = JSONArray((0 until given.length()).map { i ->
            val item = given.getJSONObject(i)
            JSONObject().put("id", "painel-${device.shortCode}-$i").put("name", item.getString("name"))
                .put("url", item.getString("url")).put("updatedAt", System.currentTimeMillis())
        })
        json(exchange, 200, """{"ok":true}""")
    }

    private fun playerApi(exchange: HttpExchange, query: Map<String, String>) {
        val category = query["category_id"]
        fun section(name: String, list: String) = provider.getJSONObject(name).getJSONArray(list).objects()
        fun inCategory(item: JSONObject) = category == null || item.getString("category") == category
        fun categories(name: String) = JSONArray(section(name, "categories").map {
            JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0)
        })
        val answer: Any = when (query["action"]) {
            "get_live_categories" -> categories("live")
            "get_vod_categories" -> categories("vod")
            "get_series_categories" -> categories("series")
            "get_live_streams" -> JSONArray(section("live", "streams").filter(::inCategory).mapIndexed { i, it ->
                JSONObject().put("num", i + 1).put("name", it.getString("name")).put("stream_type", "live")
                    .put("stream_id", it.getInt("id")).put("stream_icon", icon(it)).put("epg_channel_id", it.getString("epg"))
                    .put("category_id", it.getString("category"))
            })
            "get_vod_streams" -> JSONArray(section("vod", "streams").filter(::inCategory).map {
                JSONObject().put("name", it.getString("name")).put("stream_type", "movie").put("stream_id", it.getInt("id"))
                    .put("stream_icon", icon(it)).put("category_id", it.getString("category")).put("container_extension", it.getString("ext"))
            })
            "get_series" -> JSONArray(section("series", "series").filter(::inCategory).map {
                JSONObject().put("series_id", it.getInt("id")).put("name", it.getString("name"))
                    .put("cover", icon(it, "cover")).put("category_id", it.getString("category"))
            })
            "get_vod_info" -> {
                val movie = section("vod", "streams").firstOrNull { it.getInt("id").toString() == query["vod_id"] }
                    ?: return json(exchange, 200, """{"info":[],"movie_data":[]}""")
                JSONObject().put("info", JSONObject(movie.getJSONObject("info").toString()).put("name", movie.getString("name")).put("movie_image", icon(movie)))
                    .put("movie_data", JSONObject().put("stream_id", movie.getInt("id")).put("name", movie.getString("name")).put("container_extension", movie.getString("ext")))
            }
            "get_series_info" -> {
                val series = section("series", "series").firstOrNull { it.getInt("id").toString() == query["series_id"] }
                    ?: return json(exchange, 200, """{"info":[],"episodes":[]}""")
                val seasons = series.getJSONObject("seasons")
                val episodes = JSONObject()
                seasons.keys().forEach { season ->
                    episodes.put(season, JSONArray(seasons.getJSONArray(season).objects().mapIndexed { i, it ->
                        JSONObject().put("id", it.getString("id")).put("episode_num", i + 1).put("title", it.getString("title"))
                            .put("container_extension", it.getString("ext")).put("season", season.toInt())
                            .put("info", JSONObject().put("plot", it.getString("plot")).put("duration", it.getString("duration")))
                    }))
                }
                JSONObject().put("info", JSONObject(series.getJSONObject("info").toString()).put("name", series.getString("name")).put("cover", icon(series, "cover")))
                    .put("episodes", episodes)
            }
            else -> JSONObject().put("user_info", JSONObject().put("username", user).put("auth", 1).put("status", "Active"))
        }
        json(exchange, 200, answer.toString())
    }

    private fun icon(item: JSONObject, key: String = "icon") = item.optString(key).takeIf { it.isNotBlank() }?.let { "$base/$it" } ?: ""

    private fun m3u(): String = buildString {
        append("#EXTM3U url-tvg=\"$base/xmltv.php?username=${enc(user)}&password=${enc(pass)}\"\n")
        val names = provider.getJSONObject("live").getJSONArray("categories").objects().associate { it.getString("id") to it.getString("name") }
        provider.getJSONObject("live").getJSONArray("streams").objects().forEach {
            append("#EXTINF:-1 tvg-id=\"${it.getString("epg")}\" tvg-name=\"${it.getString("name")}\" tvg-logo=\"${icon(it)}\" group-title=\"${names[it.getString("category")]}\",${it.getString("name")}\n")
            append("$base/live/${enc(user)}/${enc(pass)}/${it.getInt("id")}.ts\n")
        }
    }

    /** The guide: each channel's titles take turns, one an hour, from an hour ago to three hours on. */
    private fun xmltv(): String = buildString {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val hour = 3_600_000L
        val currentHour = System.currentTimeMillis() / hour
        val guide = provider.getJSONObject("guide")
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        guide.keys().forEach { channel -> append("  <channel id=\"$channel\"><display-name>$channel</display-name></channel>\n") }
        guide.keys().forEach { channel ->
            val titles = guide.getJSONArray(channel)
            for (slot in currentHour - 1..currentHour + 3) {
                append("  <programme start=\"${format.format(Date(slot * hour))}\" stop=\"${format.format(Date((slot + 1) * hour))}\" channel=\"$channel\">")
                append("<title>${titles.getString((slot % titles.length()).toInt())}</title></programme>\n")
            }
        }
        append("</tv>\n")
    }

    private fun json(exchange: HttpExchange, code: Int, body: String) = reply(exchange, code, body, "application/json")
    private fun reply(exchange: HttpExchange, code: Int, body: String, type: String = "text/plain") = reply(exchange, code, body.toByteArray(), "$type; charset=utf-8")
    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private const val STORE_PASSWORD = "chiu-stub"

        /** A key pair and certificate for 127.0.0.1, made once a run with the JDK's keytool. */
        private val keyStore: KeyStore by lazy {
            val file = File.createTempFile("chiu-stub", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.readBytes().decodeToString() }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        }

        private val serverContext: SSLContext by lazy {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, STORE_PASSWORD.toCharArray()) }
            SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        }

        /** Makes HTTPS connections of this JVM trust the stub's certificate (and only it). */
        fun trustThisStub() {
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, trust.trustManagers, null) }.socketFactory)
        }

        private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

        private fun params(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    }
}
