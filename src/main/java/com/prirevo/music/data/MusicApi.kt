/*
 * Resolves songs through the aggregator sources that SourceManager orders per platform: keyword
 * search, playable URLs and lyrics, with netease as the fallback platform. Search races every
 * source and keeps the first non-empty list, while URL and lyric lookups try sources one at a time
 * in SourceManager.ordered order. Most source calls report success and elapsed time back to
 * SourceManager. When a non-netease platform yields nothing, the lookups search netease by song
 * name and artist and retry there. resolveUrlBlocking checks Downloads for an offline copy, keyed
 * "platform:id", before any network call.
 */
package com.prirevo.music.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object MusicApi {

    /**
     * A getter rather than a stored value, so Endpoints.neteaseOuter() is called again on each
     * access.
     */
    private val NETEASE_OUTER get() = Endpoints.neteaseOuter()

    /**
     * 搜索：对所有可用聚合源做竞速 —— 谁先返回有效结果就用谁。
     */
    suspend fun search(keyword: String, page: Int = 1, count: Int = 30): List<Song> =
        withContext(Dispatchers.IO) {
            // A blank keyword returns an empty list without querying any source.
            if (keyword.isBlank()) return@withContext emptyList()
            val plat = SourceManager.platform
            val first = raceSearch(keyword, plat, page, count)
            if (first.isNotEmpty()) return@withContext first
            // 当前平台无结果 → 自动回退到网易云
            if (plat != "netease") {
                // The second race runs only for non-netease platforms, so netease is never raced
                // twice.
                val fallback = raceSearch(keyword, "netease", page, count)
                if (fallback.isNotEmpty()) return@withContext fallback
            }
            emptyList()
        }

    private suspend fun raceSearch(
        keyword: String, plat: String, page: Int, count: Int,
    ): List<Song> = coroutineScope {
        val sources = SourceManager.ordered(plat)
        // With no sources, no channel or coroutines are created.
        if (sources.isEmpty()) return@coroutineScope emptyList()
        // 取第一个返回非空结果的，其余取消
        val ch = Channel<List<Song>>(Channel.UNLIMITED)
        // Each search gets its own Job, so the scope does not wait for a blocking call that
        // cancelling cannot stop: the race ends with the first hit.
        val jobs = sources.map { s ->
            launch(Job()) {
                val t = System.currentTimeMillis()
                // A throwing source yields null and is reported as a failure. An empty list still
                // counts as success for the report but is not sent.
                val list = runCatching { s.search(keyword, plat, page, count) }.getOrNull()
                SourceManager.report(s.key, list != null, System.currentTimeMillis() - t)
                if (!list.isNullOrEmpty()) {
                    // runCatching absorbs the exception a late send would hit once the finally
                    // block has closed the channel.
                    runCatching { ch.send(list) }
                }
            }
        }
        // When every source has finished without a hit, the closed channel ends the wait at once.
        launch(Job()) { jobs.joinAll(); ch.close() }
        var result: List<Song> = emptyList()
        try {
            // 最多等 8 秒，第一个非空就返回
            withTimeoutOrNull(8000) {
                // receiveCatching fails when the channel closes with no element, giving an empty
                // list. On timeout, result stays empty.
                result = ch.receiveCatching().getOrNull() ?: emptyList()
            }
        } finally {
            // 取消其余
            jobs.forEach { runCatching { it.cancel() } }
            runCatching { ch.close() }
        }
        result
    }

    /**
     * 系统级解析：解析播放 URI 为真实音频 URL（可阻塞）
     */
    fun resolveUrlBlocking(uri: Uri): String? {
        val id = uri.host?.takeIf { it.isNotBlank() } ?: uri.pathSegments.firstOrNull() ?: return null
        // A missing or non-numeric br defaults to 320.
        val br = uri.getQueryParameter("br")?.toIntOrNull() ?: 320
        val originalPlatform = uri.getQueryParameter("plat") ?: "netease"
        val songName = uri.getQueryParameter("n") ?: ""
        val songArtist = uri.getQueryParameter("a") ?: ""

        // 优先使用离线下载文件（无需网络）
        Downloads.localUri("$originalPlatform:$id")?.let { return it }

        // 正常解析
        val url = resolveUrl(originalPlatform, id, br)

        // 如果当前平台解析失败，用歌名搜索网易云后解析
        if (url == null && originalPlatform != "netease" && songName.isNotBlank()) {
            val crossUrl = fallbackToNetease(songName, songArtist, br)
            if (crossUrl != null) return crossUrl
        }

        return url
    }

    /**
     * 跨平台回退：用歌名+歌手搜索网易云匹配，解析获取播放 URL
     */
    private fun fallbackToNetease(name: String, artist: String, br: Int): String? {
        // For example, name "Song" and artist "A" give the keyword "Song A".
        val keyword = if (artist.isBlank()) name else "$name $artist"
        val results = SourceManager.ordered("netease").mapNotNull { s ->
            runCatching { s.search(keyword, "netease", 1, 5) }.getOrNull()
        }
        // Only the first list from a source that did not throw is used. If that list is empty, the
        // method returns null.
        val songs = results.firstOrNull() ?: emptyList()
        if (songs.isEmpty()) return null

        // 精确匹配（歌名+歌手），其次仅歌名，否则取第一首
        val song = songs.firstOrNull { js ->
            js.name.equals(name, ignoreCase = true) &&
            js.artist.contains(artist.take(2), ignoreCase = true)
        } ?: songs.firstOrNull { js ->
            js.name.equals(name, ignoreCase = true)
        } ?: songs.first()

        // 依次尝试获取 URL
        return SourceManager.ordered("netease").firstNotNullOfOrNull { s ->
            runCatching { s.url("netease", song.sourceId, br) }
                .getOrNull()?.takeIf { url -> url.isNotBlank() && url.startsWith("http") }
                .also { url -> if (url != null) SourceManager.report(s.key, true, 0) }
        }
    }

    fun resolveUrl(platform: String, id: String, preferBr: Int = 320): String? {
        // 对可用源顺次尝试（不竞速；每次结果都上报）
        for (s in SourceManager.ordered(platform)) {
            val t = System.currentTimeMillis()
            val url = runCatching { s.url(platform, id, preferBr) }.getOrNull()
            // A URL counts only if it is non-blank and starts with "http".
            val ok = !url.isNullOrBlank() && url.startsWith("http")
            SourceManager.report(s.key, ok, System.currentTimeMillis() - t)
            if (ok) return url
        }
        // 保底：网易云官方外链（仅平台为 netease 时）
        if (platform == "netease") {
            // For id 123 the target is the outer endpoint with ?id=123.mp3. Any redirect result
            // containing "/404" counts as failure and is reported under the key "outer".
            val target = "$NETEASE_OUTER?id=$id.mp3"
            val resolved = Http.resolveRedirect(target)
            val ok = resolved != null && resolved.startsWith("http") && !resolved.contains("/404")
            SourceManager.report("outer", ok, 0)
            if (ok) return resolved
        }
        return null
    }

    /**
     * 歌词：优先当前平台各源，回退到网易云同名歌曲的歌词。
     */
    suspend fun lyric(song: Song): List<LrcLine> = withContext(Dispatchers.IO) {
        for (s in SourceManager.ordered(song.platform)) {
            // A throwing source is skipped. The returned pair is split into Lrc.parse's two
            // arguments, and a source whose lines parse empty also falls through.
            val t = runCatching { s.lyric(song.platform, song.sourceId) }.getOrNull() ?: continue
            val lines = Lrc.parse(t.first, t.second)
            if (lines.isNotEmpty()) return@withContext lines
        }
        // 跨平台歌词回退：当前平台拿不到歌词，用歌名+歌手搜索网易云获取歌词
        if (song.platform != "netease") {
            // trim drops the trailing space when the artist is blank.
            val keyword = "${song.name} ${song.artist}".trim()
            val neSongs = SourceManager.ordered("netease")
                .firstNotNullOfOrNull { s -> runCatching { s.search(keyword, "netease", 1, 3) }.getOrNull()?.firstOrNull() }
            if (neSongs != null) {
                for (neSource in SourceManager.ordered("netease")) {
                    val lyric = runCatching { neSource.lyric("netease", neSongs.sourceId) }.getOrNull()
                    if (lyric != null) {
                        val lines = Lrc.parse(lyric.first, lyric.second)
                        if (lines.isNotEmpty()) return@withContext lines
                    }
                }
            }
        }
        emptyList()
    }

    suspend fun autoSelectSource() {
        SourceManager.autoProbe(SourceManager.platform)
    }

    /**
     * 为下载场景解析 URL：
     * 1. 尝试可用的聚合源
     * 2. 若失败，通过歌名+歌手搜索网易云降级解析
     */
    fun resolveUrlForDownload(song: Song): String? {
        resolveUrl(song.platform, song.sourceId)?.let { return it }
        // 聚合源失败 → 搜索网易云同歌名作为降级源
        if (song.platform != "netease" && song.name.isNotBlank()) {
            // The fallback always asks for bitrate 320, matching resolveUrl's default used above.
            return fallbackToNetease(song.name, song.artist, 320)
        }
        return null
    }
}
