// Stand-in for the IPTV API server and the speed-test mirrors: a local HTTP server written from this
// app's callers (network/NetworkService.kt, pojo/, pojo/response/). State comes from data.json.
package stubs.server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Random
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

object StubServer {

    private const val PAGE_SIZE = 10
    private const val SLOT_HOURS = 2L
    private const val SPEED_TEST_PORT = 7575
    private const val COOKIE = "sid"
    private const val NOT_AUTHORIZED = 12

    // data.json shapes
    private class Account(val login: String, val password: String)
    private class ChannelData(val id: String, val name: String, val protected: Int, val archive: Int)
    private class GroupData(val id: String, val name: String, val channels: List<ChannelData>)
    private class IdName(val id: String, val name: String)
    private class Server(val ip: String, val descr: String)
    private class SettingData(val value: String, val list: List<String>)
    private class Film(
        val id: Int, val name: String, val orig: String, val year: Int, val country: String, val type: String,
        val genres: List<String>, val imdb: String, val kinopoisk: String, val length: Double, val parts: Int,
        val formats: String, val director: String, val writer: String, val actors: String, val studio: String,
        val description: String
    )
    private class Data(
        val account: Account, val pcode: String, val version: String, val archive_days: Long,
        val guide_days_ahead: Long, val programmes: List<String>, val groups: List<GroupData>,
        val stream_servers: List<Server>, val stream_server: String, val settings: Map<String, SettingData>,
        val genres: List<IdName>, val types: List<IdName>, val favourites: List<Int>, val videos: List<Film>
    )

    private class ApiError(val status: Int, val code: Int, message: String) : Exception(message)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var speedServer: HttpServer? = null
    private var tlsServer: HttpsServer? = null
    private var logoBase = ""
    private var base = ""

    // State, restored from the data file by reset()
    private lateinit var data: Data
    private val sessions = mutableSetOf<String>()
    private var pcode = ""
    private val favs = linkedSetOf<Int>()
    private val values = mutableMapOf<String, String>()
    private val viewedFiles = mutableSetOf<Int>()
    private val seen = Collections.synchronizedList(mutableListOf<String>())
    private var downloadToken = 0

    /** Paths with query of every request seen, oldest first. */
    val requests: List<String> get() = synchronized(seen) { seen.toList() }

    /** How many of the next media requests (stream, archive, download, video file) get HTTP 500. */
    @Volatile var failDownloads = 0

    /** Pause after each 4 KB of a media body, so that a download lasts long enough to be paused (0: none). */
    @Volatile var mediaDelayMs = 0L

    /** Ids of the favourite videos. */
    val favourites: Set<String> get() = synchronized(this) { favs.map { it.toString() }.toSet() }

    /** Current value of a server setting ("pcode", "stream_server", "bitrate", ...). */
    fun setting(name: String): String? = synchronized(this) { if (name == "pcode") pcode else values[name] }

    /** Forgets every session, so the next API call answers 401 with error code 12. */
    fun expireSessions() = synchronized(this) { sessions.clear() }

    fun start(): String = synchronized(this) {
        if (server != null) return base
        reset()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> serve(ex) }
            executor = pool
            start()
        }
        base = "http://127.0.0.1:${server!!.address.port}"
        // The app asks channel logos over https (Channel.getHttpsUrl), so they are linked to a TLS port whose
        // certificate (tls.p12) the test JVM trusts through the pom's javax.net.ssl.trustStore.
        tlsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tlsContext())
            createContext("/img/") { ex -> serve(ex) }
            executor = pool
            start()
        }
        logoBase = "http://127.0.0.1:${tlsServer!!.address.port}"
        speedServer = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", SPEED_TEST_PORT), 0).apply {
                // Answers after a distant mirror's latency: the speed-test library reports a socket error
                // as well when the whole answer arrives before its request writer has returned.
                createContext("/random2000x2000.jpg") { ex -> record(ex); Thread.sleep(100); send(ex, 200, "image/jpeg", SPEED_FILE) }
                executor = pool
                start()
            }
        } catch (e: BindException) {
            null
        }
        base
    }

    fun stop() = synchronized(this) {
        server?.stop(0)
        speedServer?.stop(0)
        tlsServer?.stop(0)
        tlsServer = null
        server = null
        speedServer = null
    }

    fun reset() = synchronized(this) {
        val file = File(System.getProperty("stubs.server.data", "stubs/server/data.json"))
        val text = if (file.exists()) file.readText() else StubServer::class.java.getResource("data.json")!!.readText()
        data = gson.fromJson(text, Data::class.java)
        sessions.clear()
        pcode = data.pcode
        favs.clear()
        favs.addAll(data.favourites)
        values.clear()
        data.settings.forEach { (name, s) -> values[name] = s.value }
        values["stream_server"] = data.stream_server
        viewedFiles.clear()
        seen.clear()
        failDownloads = 0
        mediaDelayMs = 0
    }

    // ---- HTTP plumbing ----

    private fun tlsContext(): SSLContext {
        val password = "stand-in".toCharArray()
        val keys = java.security.KeyStore.getInstance("PKCS12")
        File("stubs/server/tls.p12").inputStream().use { keys.load(it, password) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    private fun record(ex: HttpExchange) {
        seen.add(ex.requestURI.path + (ex.requestURI.query?.let { "?$it" } ?: ""))
    }

    private fun serve(ex: HttpExchange) {
        try {
            record(ex)
            val path = ex.requestURI.path
            when {
                path.startsWith("/api/json/") -> api(ex, path.removePrefix("/api/json/"))
                path.startsWith("/stream/") || path.startsWith("/download/") || path.startsWith("/vod/") -> media(ex, path)
                path.startsWith("/img/") && path.endsWith(".png") -> send(ex, 200, "image/png", png(path))
                path == "/apk/app.apk" -> send(ex, 200, "application/vnd.android.package-archive", APK)
                else -> send(ex, 404, "text/plain", "Not found".toByteArray())
            }
        } finally {
            ex.close()
        }
    }

    private fun send(
        ex: HttpExchange, status: Int, type: String, body: ByteArray, headers: Map<String, String> = emptyMap(),
        delayMs: Long = 0
    ) {
        ex.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.add("Content-Length", body.size.toString())
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (delayMs == 0L) ex.responseBody.write(body)
            else for (i in body.indices step 4096) {
                ex.responseBody.write(body, i, minOf(4096, body.size - i))
                ex.responseBody.flush()
                Thread.sleep(delayMs)
            }
        }
    }

    private fun query(ex: HttpExchange): Map<String, List<String>> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.map {
            val i = it.indexOf('=')
            val key = if (i < 0) it else it.substring(0, i)
            val value = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }.groupBy({ it.first }, { it.second })

    /** The session id from the Cookie headers; the app sends back each stored Set-Cookie line as is. */
    private fun sessionOf(ex: HttpExchange): String? =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == COOKIE && it[1] in sessions }?.get(1)

    // ---- API ----

    private fun api(ex: HttpExchange, name: String) {
        var status = 200
        val answer: Map<String, Any?> = try {
            synchronized(this) {
                val q = query(ex)
                if (name != "login" && sessionOf(ex) == null) throw ApiError(401, NOT_AUTHORIZED, "Not authorized")
                when (name) {
                    "login" -> login(ex, q)
                    "channel_list" -> mapOf("groups" to data.groups.map { groupJson(it) })
                    "epg" -> epg(q)
                    "get_url" -> getUrl(q)
                    "vod_list" -> vodList(q)
                    "vod_genres" -> mapOf("genres" to data.genres.map { idName(it.id, it.name) })
                    "vod_types" -> mapOf("types" to data.types.map { idName(it.id, it.name) })
                    "vod_years" -> mapOf("years" to data.videos.map { it.year }.distinct().sortedDescending()
                        .map { idName(it.toString(), it.toString()) })
                    "vod_imdb" -> mapOf("imdb" to rateFilter(data.videos.map { it.imdb }))
                    "vod_kinopoisk" -> mapOf("kinopoisk" to rateFilter(data.videos.map { it.kinopoisk }))
                    "vod_info" -> mapOf("film" to details(film(need(q, "id"))))
                    "vod_geturl" -> vodUrl(q)
                    "vod_favadd" -> { favs.add(film(need(q, "id")).id); emptyMap() }
                    "vod_favsub" -> { favs.remove(film(need(q, "id")).id); emptyMap() }
                    "vod_favlist" -> mapOf("rows" to favs.mapNotNull { id -> data.videos.find { it.id == id } }.map { row(it) })
                    "settings" -> settings(need(q, "var"))
                    "settings_set" -> settingsSet(q)
                    "get_current_app_version" ->
                        mapOf("android_version" to mapOf("version" to data.version, "link" to "$base/apk/app.apk"))
                    else -> throw ApiError(404, 404, "Unknown method $name")
                }
            }
        } catch (e: ApiError) {
            status = e.status
            mapOf("error" to mapOf("message" to e.message, "code" to e.code))
        }
        val json = gson.toJson(answer + ("servertime" to System.currentTimeMillis() / 1000))
        send(ex, status, "application/json; charset=utf-8", json.toByteArray())
    }

    private fun need(q: Map<String, List<String>>, name: String): String =
        q[name]?.firstOrNull() ?: throw ApiError(400, 1, "Missing parameter $name")

    private fun idName(id: String, name: String) = mapOf("id" to id, "name" to name)

    private fun login(ex: HttpExchange, q: Map<String, List<String>>): Map<String, Any?> {
        if (need(q, "login") != data.account.login || need(q, "pass") != data.account.password)
            throw ApiError(403, 3, "Wrong login or password")
        val sid = UUID.randomUUID().toString().replace("-", "")
        sessions.add(sid)
        ex.responseHeaders.add("Set-Cookie", "$COOKIE=$sid; Path=/")
        return emptyMap()
    }

    // ---- channels and guide ----

    private val zone: ZoneId get() = ZoneId.systemDefault()

    private fun channel(cid: String): ChannelData =
        data.groups.flatMap { it.channels }.find { it.id == cid } ?: throw ApiError(404, 5, "No channel $cid")

    /** Programmes of one day: SLOT_HOURS long from local midnight, only inside the guide window. */
    private fun guide(ch: ChannelData, day: LocalDate): List<Map<String, Any>> {
        val today = LocalDate.now(zone)
        if (day < today.minusDays(data.archive_days) || day > today.plusDays(data.guide_days_ahead)) return emptyList()
        val midnight = day.atStartOfDay(zone)
        val shift = ch.id.hashCode() + day.toEpochDay().toInt()
        // Every day here is twelve fixed 2-hour slots whose names cycle through the programmes
        // list in data.json, not a broadcaster's real schedule.
        return (0 until 24 / SLOT_HOURS).map { i ->
            mapOf(
                "ut_start" to midnight.plusHours(i * SLOT_HOURS).toEpochSecond(),
                "ut_stop" to midnight.plusHours((i + 1) * SLOT_HOURS).toEpochSecond(),
                "progname" to data.programmes[Math.floorMod(shift + i.toInt(), data.programmes.size)]
            )
        }
    }

    private fun groupJson(g: GroupData) = mapOf("id" to g.id, "name" to g.name, "channels" to g.channels.map { ch ->
        val now = System.currentTimeMillis() / 1000
        val current = guide(ch, LocalDate.now(zone)).find { (it["ut_start"] as Long) <= now && now < (it["ut_stop"] as Long) }
        mapOf(
            "id" to ch.id, "name" to ch.name, "icon_url" to "$logoBase/img/${ch.id}.png",
            "epg_progname" to (current?.get("progname") ?: ""),
            "epg_start" to (current?.get("ut_start") ?: "").toString(),
            "epg_end" to (current?.get("ut_stop") ?: "").toString(),
            "is_video" to 1, "protected" to ch.protected, "have_archive" to ch.archive
        )
    })

    private fun epg(q: Map<String, List<String>>): Map<String, Any?> {
        val day = try {
            LocalDate.parse(need(q, "day"), DateTimeFormatter.ofPattern("ddMMyy"))
        } catch (e: Exception) {
            throw ApiError(400, 1, "Bad day")
        }
        return mapOf("epg" to guide(channel(need(q, "cid")), day))
    }

    private fun getUrl(q: Map<String, List<String>>): Map<String, Any?> {
        val ch = channel(need(q, "cid"))
        val gmt = q["gmt"]?.firstOrNull()?.toLongOrNull()
        val protocol = q["stream_protocol"]?.lastOrNull() ?: ""
        if (gmt != null) {
            val now = System.currentTimeMillis() / 1000
            if (ch.archive != 1) throw ApiError(400, 6, "No archive on this channel")
            if (gmt > now || gmt < now - data.archive_days * 86400) throw ApiError(400, 7, "Archive not available")
        }
        if (ch.protected == 1 && q["protect_code"]?.firstOrNull() != pcode) return mapOf("url" to "protected")
        val url = when {
            // Each download link carries a fresh token, as a server's signed links do.
            protocol == "download" ->
                "$base/download/${ch.id}/${gmt ?: throw ApiError(400, 1, "Missing parameter gmt")}?token=${++downloadToken}"
            gmt != null -> "$base/stream/${ch.id}?gmt=$gmt&fmt=$protocol"
            else -> "$base/stream/${ch.id}?fmt=$protocol"
        }
        return mapOf("url" to url)
    }

    // ---- video library ----

    private fun film(id: String): Film =
        data.videos.find { it.id.toString() == id } ?: throw ApiError(404, 5, "No video $id")

    private fun formats(f: Film) = f.formats.split(", ")

    private fun fileIds(f: Film) = (1..f.parts).map { f.id * 100 + it }

    private fun rate(r: String) = floor(r.toDouble()).toInt().toString()

    private fun rateFilter(rates: List<String>) =
        rates.map { rate(it) }.distinct().sortedDescending().map { idName(it, "$it.0 - $it.9") }

    private fun baseJson(f: Film) = mapOf(
        "id" to f.id.toString(), "name" to f.name, "name_orig" to f.orig, "description" to f.description,
        "poster" to "v${f.id}.png", "poster_url" to "$base/img/v${f.id}.png", "year" to f.year.toString(),
        "rate_imdb" to f.imdb, "rate_kinopoisk" to f.kinopoisk, "country" to f.country,
        "viewed" to if (fileIds(f).any { it in viewedFiles }) "1" else "0",
        "favorites" to if (f.id in favs) "1" else "0",
        "genre_str" to data.genres.filter { it.id in f.genres }.joinToString(", ") { it.name }
    )

    private fun row(f: Film): Map<String, Any> {
        val created = LocalDate.of(2020, 1, 1).plusDays(f.id * 7L).toString()
        return baseJson(f) + mapOf(
            "dt_create" to created, "dt_modify" to created, "vis" to "1", "pass_project" to "0",
            "video_data" to mapOf("items" to formats(f).map { mapOf("format" to it, "nums" to f.parts) })
        )
    }

    private fun details(f: Film) = baseJson(f) + mapOf(
        "lenght" to f.length, "director" to f.director, "scenario" to f.writer, "actors" to f.actors,
        "studio" to f.studio,
        "videos" to fileIds(f).mapIndexed { i, id ->
            mapOf(
                "id" to id.toString(), "title" to if (f.parts == 1) f.name else "Part ${i + 1}",
                "format" to f.formats, "viewed" to if (id in viewedFiles) "1" else "0", "lenght" to f.length / f.parts
            )
        },
        "genres" to data.genres.filter { it.id in f.genres }.map { idName(it.id, it.name) }
    )

    private fun vodList(q: Map<String, List<String>>): Map<String, Any?> {
        val page = q["page"]?.firstOrNull()?.toIntOrNull() ?: 1
        val text = q["query"]?.firstOrNull()?.lowercase()
        fun ok(param: String, value: String) = q[param].isNullOrEmpty() || value in q[param]!!
        fun okAny(param: String, values: List<String>) = q[param].isNullOrEmpty() || values.any { it in q[param]!! }
        val found = data.videos.filter {
            (text == null || it.name.lowercase().contains(text)) && okAny("genre[]", it.genres) &&
                ok("vod_type[]", it.type) && ok("year[]", it.year.toString()) &&
                ok("imdb[]", rate(it.imdb)) && ok("kinopoisk[]", rate(it.kinopoisk))
        }
        val sorted = when (q["type"]?.firstOrNull() ?: "last") {
            "last" -> found.sortedByDescending { it.id }
            "name" -> found.sortedBy { it.name.lowercase() }
            "year" -> found.sortedWith(compareByDescending<Film> { it.year }.thenByDescending { it.id })
            "imdb" -> found.sortedByDescending { it.imdb.toDouble() }
            "kinopoisk" -> found.sortedByDescending { it.kinopoisk.toDouble() }
            else -> throw ApiError(400, 1, "Unknown sort type")
        }
        return mapOf("rows" to sorted.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { row(it) })
    }

    private fun fileFilm(fileId: Int?): Film? =
        fileId?.let { id -> data.videos.find { id in fileIds(it) } }

    private fun vodUrl(q: Map<String, List<String>>): Map<String, Any?> {
        val fileId = need(q, "fileid").toIntOrNull()
        val f = fileFilm(fileId) ?: throw ApiError(404, 5, "No file ${need(q, "fileid")}")
        val format = q["format"]?.firstOrNull() ?: formats(f).first()
        if (format !in formats(f)) throw ApiError(400, 8, "No format $format")
        viewedFiles.add(fileId!!)
        return mapOf("url" to "$base/vod/$fileId/playlist?format=$format")
    }

    // ---- settings ----

    private fun settings(name: String): Map<String, Any?> = mapOf("settings" to when (name) {
        "stream_server" -> mapOf("name" to name, "value" to values[name], "list" to data.stream_servers)
        "pcode" -> mapOf("name" to name, "value" to pcode)
        else -> mapOf(
            "name" to name, "value" to values[name],
            "list" to (data.settings[name] ?: throw ApiError(400, 9, "Unknown setting $name")).list
        )
    })

    private fun settingsSet(q: Map<String, List<String>>): Map<String, Any?> {
        val name = need(q, "var")
        when (name) {
            "pcode" -> {
                if (need(q, "old_code") != pcode) throw ApiError(403, 4, "Wrong protect code")
                val code = need(q, "new_code")
                if (code.isEmpty() || code != need(q, "confirm_code")) throw ApiError(400, 10, "New codes do not match")
                pcode = code
            }
            "stream_server" -> {
                val v = need(q, "val")
                values[name] = data.stream_servers.find { it.ip == v || it.descr == v }?.descr
                    ?: throw ApiError(400, 11, "No server $v")
            }
            else -> {
                if (name !in data.settings) throw ApiError(400, 9, "Unknown setting $name")
                values[name] = need(q, "val")
            }
        }
        return emptyMap()
    }

    // ---- media ----

    private fun media(ex: HttpExchange, path: String) {
        // Every known channel, archive, download or video file gets the same 2 s WAV tone here,
        // whole or by byte range, and the fmt, gmt and format in the query are never read, where a
        // real stream server sends that channel's or film's own media.
        val parts = path.split("/")
        val known = synchronized(this) {
            when (parts[1]) {
                "vod" -> fileFilm(parts.getOrNull(2)?.toIntOrNull()) != null
                else -> data.groups.any { g -> g.channels.any { it.id == parts.getOrNull(2) } }
            }
        }
        if (!known) return send(ex, 404, "text/plain", "Not found".toByteArray())
        if (failDownloads > 0) {
            failDownloads--
            return send(ex, 500, "text/plain", "Server error".toByteArray())
        }
        val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        if (range == null) return send(ex, 200, "audio/wav", WAV, mapOf("Accept-Ranges" to "bytes"), mediaDelayMs)
        val from = range.groupValues[1].toInt()
        val to = range.groupValues[2].toIntOrNull()?.coerceAtMost(WAV.size - 1) ?: (WAV.size - 1)
        if (from >= WAV.size || from > to)
            return send(ex, 416, "text/plain", ByteArray(0), mapOf("Content-Range" to "bytes */${WAV.size}"))
        send(ex, 206, "audio/wav", WAV.copyOfRange(from, to + 1),
            mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $from-$to/${WAV.size}"), mediaDelayMs)
    }

    /** RIFF PCM, 8 kHz mono 16-bit, 2 s of a 440 Hz tone. */
    private val WAV: ByteArray by lazy {
        val rate = 8000
        val samples = rate * 2
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) b.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        b.array()
    }

    /** An 8x8 PNG of one colour taken from the image name. */
    private fun png(name: String): ByteArray {
        // Each logo or poster here is an 8x8 picture of one colour, not the channel's or film's
        // own image.
        val rgb = name.hashCode()
        val rows = ByteArrayOutputStream()
        repeat(8) {
            rows.write(0)
            repeat(8) { rows.write(rgb shr 16 and 0xff); rows.write(rgb shr 8 and 0xff); rows.write(rgb and 0xff) }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(body) }
            out.write(ByteBuffer.allocate(4).putInt(body.size).array())
            out.write(type.toByteArray())
            out.write(body)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put(8).put(2).put(0).put(0).put(0).array())
        val packed = ByteArrayOutputStream()
        DeflaterOutputStream(packed, Deflater()).use { it.write(rows.toByteArray()) }
        chunk("IDAT", packed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A small zip standing in for the update APK. */
    private val APK: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"update\"/>".toByteArray())
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("META-INF/MANIFEST.MF"))
            zip.write("Manifest-Version: 1.0\n".toByteArray())
            zip.closeEntry()
        }
        out.toByteArray()
    }

    /** ~200 KB of seeded random bytes for the speed test. */
    private val SPEED_FILE: ByteArray by lazy { ByteArray(200 * 1024).also { Random(2000).nextBytes(it) } }
}
