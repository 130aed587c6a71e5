/*
 * Talks to a GD-Studio style api.php endpoint for five platforms: each call builds a query on the
 * base address, fetches it through Http, and reads the JSON with the opt getters, so missing
 * fields become empty strings. Every public method first rejects platforms outside the set,
 * returning null or false, so callers can try several sources in turn.
 */
package com.prirevo.music.data

import java.io.UnsupportedEncodingException
import org.json.JSONObject

/**
 * GD-Studio 风格的 api.php 数据源（JSON）：types=search / url / lyric / pic，source 参数区分平台。
 */
class GdstudioSource(override val base: String) : MusicSource {
    override val key = "gd:$base"
    override val kind = "gdstudio"
    override val label = "GD Studio"
    override val platforms = setOf("netease", "tencent", "kugou", "kuwo", "migu")

    /**
     * Appends to an existing query string when the base already has one, e.g. base api.php?k=1
     * gives api.php?k=1&types=url and so on.
     */
    private fun api(query: String): String = if (base.contains("?")) "$base&$query" else "$base?$query"

    private fun getJson(query: String): JSONObject? =
        Http.get(api(query))?.let { runCatching { JSONObject(it) }.getOrNull() }

    @Throws(UnsupportedEncodingException::class)
    override fun search(keyword: String, platform: String, page: Int, count: Int): List<Song>? {
        if (platform !in platforms) return null
        val arr = Http.getJsonArray(api("types=search&source=$platform&name=${Http.encode(keyword)}&count=$count&pages=$page"))
            ?: return null
        val out = ArrayList<Song>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id")
            val name = o.optString("name")
            if (id.isBlank() || name.isBlank()) continue
            val artists = o.optJSONArray("artist")
            // An artist array becomes one string joined with "/"; otherwise the plain artist field
            // is used.
            val artist = if (artists != null) (0 until artists.length()).joinToString("/") { artists.optString(it) }
                else o.optString("artist")
            val picId = o.optString("pic_id")
            // Each song with a pic_id costs one further pic request, made in turn inside this
            // loop.
            val cover = if (picId.isBlank()) "" else getJson("types=pic&source=$platform&id=$picId")?.optString("url").orEmpty()
            out.add(Song(sourceId = id, platform = platform, name = name, artist = artist.ifBlank { "未知歌手" },
                album = o.optString("album"), cover = cover))
        }
        return out
    }

    override fun url(platform: String, id: String, br: Int): String? {
        if (platform !in platforms) return null
        val u = getJson("types=url&source=$platform&id=$id&br=$br")?.optString("url").orEmpty()
        return u.takeIf { it.startsWith("http") }
    }

    override fun lyric(platform: String, id: String): Pair<String, String>? {
        if (platform !in platforms) return null
        val o = getJson("types=lyric&source=$platform&id=$id") ?: return null
        val lrc = o.optString("lyric")
        // A lyric without any "[" carries no LRC time tags, so it counts as no lyric.
        return if (lrc.contains("[")) lrc to o.optString("tlyric") else null
    }

    override fun probe(platform: String): Boolean {
        if (platform !in platforms) return false
        val res = Http.get(api("types=search&source=$platform&name=test&count=1&pages=1")) ?: return false
        // Success means only that the body starts with a JSON array.
        return res.trimStart().startsWith("[")
    }
}
