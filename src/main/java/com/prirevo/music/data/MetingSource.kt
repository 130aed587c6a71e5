/*
 * Talks to a Meting-style backend by adding query strings to one base path, with server naming the
 * platform and type choosing search, url or lrc. Every method first rejects platforms outside the
 * fixed set, then turns empty or malformed replies into null, or false for probe. Search keeps
 * only the track id found in each item's url, and url and lyric send that id back.
 */
package com.prirevo.music.data

import android.net.Uri
import java.io.UnsupportedEncodingException

/**
 * 基于 Meting-API 的数据源（网易/QQ/酷狗 等，靠 Meting 后端的 server 参数区分平台）。
 */
class MetingSource(
    override val base: String,
    override val label: String
) : MusicSource {
    /**
     * The key uses base exactly as given, so "api" and "api/" produce two different keys.
     */
    override val key = "meting:$base"
    override val kind = "meting"
    override val platforms = setOf("netease", "tencent", "kugou", "kuwo", "migu")

    /**
     * A trailing slash is ensured so the query attaches as "api/?server=..." for base "api".
     */
    private fun baseUrl(): String = if (base.endsWith("/")) base else "$base/"

    @Throws(UnsupportedEncodingException::class)
    override fun search(keyword: String, platform: String, page: Int, count: Int): List<Song>? {
        if (platform !in platforms) return null
        val u = baseUrl() + "?server=$platform&type=search&id=${Http.encode(keyword)}&limit=$count"
        val arr = Http.getJsonArray(u) ?: return null
        val out = ArrayList<Song>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name").ifBlank { continue }
            // The track id is the "id" query parameter of the item's url, so "...&type=url&id=123"
            // gives "123"; parse errors or a blank id skip the item.
            val sid = runCatching {
                Uri.parse(o.optString("url").orEmpty()).getQueryParameter("id")
            }.getOrNull()?.takeIf { it.isNotBlank() } ?: continue
            out.add(
                Song(
                    sourceId = sid,
                    platform = platform,
                    name = name,
                    artist = o.optString("artist").ifBlank { "未知歌手" },
                    cover = o.optString("pic").orEmpty()
                )
            )
        }
        return out
    }

    /**
     * 取可播直链。对 type=url 跟随重定向拿最终 http 链；若结果仍是 Meting 的 url
     * 端点，视为该源不可用，返回 null。
     */
    override fun url(platform: String, id: String, br: Int): String? {
        if (platform !in platforms) return null
        val u = baseUrl() + "?server=$platform&type=url&id=$id"
        val resolved = Http.resolveRedirect(u)
        if (resolved == null || !resolved.startsWith("http") || resolved.contains("type=url")) return null
        return resolved
    }

    override fun lyric(platform: String, id: String): Pair<String, String>? {
        if (platform !in platforms) return null
        val raw = Http.get(baseUrl() + "?server=$platform&type=lrc&id=$id")
        // The "[" check rejects replies with no LRC tag; the second element is empty because no
        // translation is fetched.
        return if (!raw.isNullOrBlank() && raw.contains("[")) raw to "" else null
    }

    override fun probe(platform: String): Boolean {
        if (platform !in platforms) return false
        val res = Http.get(baseUrl() + "?server=$platform&type=search&id=test&limit=1") ?: return false
        // Only a reply that is a JSON array counts as usable; an error object or HTML page fails
        // the probe.
        return res.trimStart().startsWith("[")
    }
}
