// Stand-in music server for tests and the start command: NOT the real services. It answers the
// two API shapes the app's sources speak (Meting `?server=&type=` and GD-Studio `api.php?types=`)
// from stubs/resources/stub-catalogue.json, with generated WAV audio and solid-colour PNG covers.
package stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Deflater
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubMusicServer : Closeable {
    private val server = MockWebServer()
    private val catalogue = JSONObject(
        StubMusicServer::class.java.getResource("/stub-catalogue.json")!!.readText()
    )

    /** Base address of the Meting-shaped API. */
    val metingBase: String get() = server.url("/meting/").toString()
    /** Base address of the GD-Studio-shaped API. */
    val apiBase: String get() = server.url("/api.php").toString()

    fun start(): StubMusicServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()

    private fun songs(platform: String): List<JSONObject> {
        val arr = catalogue.optJSONArray(platform) ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    private fun find(platform: String, id: String?) = songs(platform).firstOrNull { it.getString("id") == id }

    /** Every whitespace-separated term must occur in the name, artist, album or tags. */
    private fun search(platform: String, keyword: String, limit: Int): List<JSONObject> {
        // Results come only from the local JSON catalogue by case-insensitive substring matching,
        // unlike the real services, which query the platforms' own search.
        val terms = keyword.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (terms.isEmpty()) return emptyList()
        return songs(platform).filter { s ->
            val hay = listOf("name", "artist", "album", "tags").joinToString(" ") { s.optString(it) }.lowercase()
            terms.all { it in hay }
        }.take(limit)
    }

    private fun audioUrl(platform: String, id: String) = server.url("/audio/$platform/$id.wav").toString()
    private fun coverUrl(platform: String, id: String) = server.url("/cover/$platform/$id.png").toString()
    private fun hasAudio(s: JSONObject) = s.optBoolean("audio", true)

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    private fun notFound() = MockResponse().setResponseCode(404).setBody("not found")

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return notFound()
        val path = url.encodedPath
        return when {
            path.startsWith("/audio/") -> media(path.removePrefix("/audio/").removeSuffix(".wav"), "audio/wav") { wav(it) }
            path.startsWith("/cover/") -> media(path.removePrefix("/cover/").removeSuffix(".png"), "image/png") { png(it.getString("cover")) }
            path == "/api.php" -> gdstudio(url.queryParameter("types"), url.queryParameter("source") ?: "netease", url::queryParameter)
            path.startsWith("/meting") -> meting(url.queryParameter("type"), url.queryParameter("server") ?: "netease", url::queryParameter)
            else -> notFound()
        }
    }

    private fun media(rest: String, type: String, make: (JSONObject) -> ByteArray): MockResponse {
        val (platform, id) = rest.split("/").let { if (it.size == 2) it[0] to it[1] else return notFound() }
        val s = find(platform, id)?.takeIf { hasAudio(it) || type != "audio/wav" } ?: return notFound()
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(make(s)))
    }

    private fun meting(type: String?, platform: String, q: (String) -> String?): MockResponse = when (type) {
        "search" -> json(JSONArray(search(platform, q("id").orEmpty(), q("limit")?.toIntOrNull() ?: 30).map { s ->
            JSONObject().put("name", s.getString("name")).put("artist", s.getString("artist"))
                .put("pic", coverUrl(platform, s.getString("id")))
                .put("url", server.url("/meting/?server=$platform&type=url&id=${s.getString("id")}").toString())
        }))
        "url" -> find(platform, q("id"))?.takeIf { hasAudio(it) }
            ?.let { MockResponse().setResponseCode(302).setHeader("Location", audioUrl(platform, it.getString("id"))) } ?: notFound()
        "lrc" -> find(platform, q("id"))?.optString("lrc")?.takeIf { it.isNotBlank() }
            ?.let { MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(it) } ?: notFound()
        else -> notFound()
    }

    private fun gdstudio(types: String?, platform: String, q: (String) -> String?): MockResponse = when (types) {
        "search" -> json(JSONArray(search(platform, q("name").orEmpty(), q("count")?.toIntOrNull() ?: 20).map { s ->
            JSONObject().put("id", s.getString("id")).put("name", s.getString("name"))
                .put("artist", JSONArray(s.getString("artist").split("/"))).put("album", s.getString("album"))
                .put("pic_id", s.getString("id")).put("lyric_id", s.getString("id")).put("source", platform)
        }))
        "url" -> find(platform, q("id"))?.takeIf { hasAudio(it) }?.let {
            json(JSONObject().put("url", audioUrl(platform, it.getString("id"))).put("br", q("br")?.toIntOrNull() ?: 320)
                .put("size", wav(it).size))
        } ?: notFound()
        "lyric" -> find(platform, q("id"))?.let { json(JSONObject().put("lyric", it.getString("lrc")).put("tlyric", it.getString("tlrc"))) }
            ?: notFound()
        "pic" -> find(platform, q("id"))?.let { json(JSONObject().put("url", coverUrl(platform, it.getString("id")))) } ?: notFound()
        else -> notFound()
    }

    /** 16-bit mono PCM at 8 kHz, 60 s (960,044 bytes) unless the song says "seconds"; pitch follows the id. */
    private fun wav(s: JSONObject): ByteArray {
        val rate = 8000; val n = rate * s.optInt("seconds", 60); val freq = 220 + Math.floorMod(s.getString("id").hashCode(), 440)
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((Math.sin(i * 2 * Math.PI * freq / rate) * 6000).toInt().toShort())
        return b.array()
    }

    /** A 16x16 PNG filled with one "#RRGGBB" colour. */
    private fun png(hex: String): ByteArray {
        val rgb = hex.removePrefix("#").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val raw = ByteArrayOutputStream()
        repeat(16) { raw.write(0); repeat(16) { raw.write(rgb) } }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            val td = type.toByteArray() + data
            out.write(td)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(8).put(2).put(0).put(0).put(0).array())
        val d = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val z = ByteArray(4096); val zn = d.deflate(z)
        chunk("IDAT", z.copyOf(zn))
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
