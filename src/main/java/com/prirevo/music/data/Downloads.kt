/*
 * Keeps a local library of downloaded songs: audio files in a "music" folder under the app's files
 * directory, with their metadata in an in-memory map mirrored to index.json. init must run first,
 * because it sets the folder and loads the index that the other members read. enqueue fetches a
 * song on an IO coroutine into a ".part" file, moves it to its final name, records an Entry, saves
 * the index and then trims the oldest downloads down to the size limit. Observers watch progress
 * for per-song fractions and watch version, which rises after each completed download, delete or
 * clear.
 */
package com.prirevo.music.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object Downloads {
    /**
     * Size is the file's byte length, and time is the completion time in epoch milliseconds; time
     * orders both list and the eviction in enforceLimit.
     */
    data class Entry(
        val songId: String,
        val name: String,
        val artist: String,
        val album: String,
        val platform: String,
        val sourceId: String,
        val cover: String,
        val size: Long,
        val time: Long,
    ) {
        /**
         * Passes sourceId, not songId, as the first Song argument.
         */
        fun toSong() = Song(sourceId, platform, name, artist, album, cover)
    }

    /**
     * Set only by init; touching dir or indexFile before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dir: File
    private lateinit var indexFile: File
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * SupervisorJob keeps one failed download from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Has its own lock, so enqueue can reject a duplicate without waiting on the object lock that
     * guards entries.
     */
    private val inFlight = HashSet<String>()

    /** 正在下载的歌曲及进度(0~1)：songId -> progress */
    private val _progress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val progress: StateFlow<Map<String, Float>> = _progress
    /** 下载列表版本号(完成/删除时 +1) */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version

    fun init(ctx: Context) {
        // Later calls return here, so the index is loaded once per process.
        if (::dir.isInitialized) return
        dir = File(ctx.filesDir, "music").apply { mkdirs() }
        indexFile = File(dir, "index.json")
        loadIndex()
    }

    /**
     * Colons become underscores, so "netease:123" maps to "netease_123.mp3".
     */
    private fun fileNameOf(songId: String): String = songId.replace(':', '_') + ".mp3"

    fun fileOf(songId: String): File = File(dir, fileNameOf(songId))
    @Synchronized fun isDownloaded(songId: String): Boolean = entries.containsKey(songId)
    @Synchronized fun entryOf(songId: String): Entry? = entries[songId]
    @Synchronized fun list(): List<Entry> = entries.values.sortedByDescending { it.time }
    @Synchronized fun totalSize(): Long = entries.values.sumOf { it.size }

    /** 已下载可直接播放(file://) 且文件真实存在完整 */
    @Synchronized fun localUri(songId: String): String? {
        // Returns null if the song is not indexed, or if its file is missing or under 50,000
        // bytes, the same floor enqueue applies before accepting a download.
        if (!entries.containsKey(songId)) return null
        val f = fileOf(songId)
        return if (f.exists() && f.length() >= 50_000) Uri.fromFile(f).toString() else null
    }

    /** 异步下载(仅存本地)，已下载/正在下载返回 false */
    fun enqueue(song: Song, auto: Boolean = false): Boolean {
        if (isDownloaded(song.id)) return false
        // add returns false for an id already present, so a second enqueue while the song is in
        // flight returns false.
        synchronized(inFlight) { if (!inFlight.add(song.id)) return false }
        // A 0 entry shows the song as downloading before the coroutine starts.
        _progress.update { it + (song.id to 0f) }
        scope.launch {
            var tmp: File? = null
            try {
                val srcUrl = MusicApi.resolveUrlForDownload(song) ?: throw IllegalStateException("no url")
                val req = Request.Builder().url(srcUrl)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                    .header("Referer", "https://music.163.com/")
                    .build()
                val target = fileOf(song.id)
                // Writing to a separate .part file keeps a partial download off the final name,
                // which localUri and loadIndex check.
                val part = File(dir, fileNameOf(song.id) + ".part"); tmp = part
                Http.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("http ${resp.code}")
                    val body = resp.body ?: throw IllegalStateException("empty body")
                    // contentLength is -1 when the server sends no length; the check below then
                    // skips updates, and progress stays at 0 until the download ends.
                    val total = body.contentLength()
                    body.byteStream().use { ins ->
                        FileOutputStream(part).use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val n = ins.read(buf); if (n <= 0) break
                                out.write(buf, 0, n); done += n
                                // For example, 3 MB done out of 6 MB gives 0.5.
                                if (total > 0) _progress.update { it + (song.id to (done.toFloat() / total).coerceIn(0f, 1f)) }
                            }
                        }
                    }
                }
                if (part.length() < 50_000) throw IllegalStateException("too small")
                if (target.exists()) target.delete()
                // If the rename fails, the data is copied to the target instead and the part file
                // removed.
                if (!part.renameTo(target)) { part.copyTo(target, overwrite = true); part.delete() }
                // Downloads finish on several threads: the index is changed and written under the
                // lock that every reader of entries takes.
                synchronized(this@Downloads) {
                    entries[song.id] = Entry(song.id, song.name, song.artist, song.album,
                        song.platform, song.sourceId, song.cover, target.length(), System.currentTimeMillis())
                    saveIndex()
                }
                _version.update { it + 1 }
                // Passing the new id as keep stops eviction from removing the download that just
                // finished.
                enforceLimit(song.id)
            } catch (e: Throwable) {
                // Any failure only removes the part file, and no error reaches the caller; the id
                // simply leaves progress without version rising.
                runCatching { tmp?.takeIf { it.exists() }?.delete() }
            } finally {
                // Runs on success and failure alike, so the song can be enqueued again later.
                synchronized(inFlight) { inFlight.remove(song.id) }
                _progress.update { it - song.id }
            }
        }
        return true
    }

    /**
     * Rewrites the index and bumps version even if the id was not indexed.
     */
    @Synchronized fun delete(songId: String) {
        runCatching { fileOf(songId).delete() }
        entries.remove(songId)
        saveIndex()
        _version.update { it + 1 }
    }

    /** 超出 Store.cacheLimitMb 时从最旧的删起（0=不限） */
    @Synchronized private fun enforceLimit(keep: String) {
        val limit = Store.cacheLimitMb
        if (limit <= 0) return
        val maxBytes = limit * 1024L * 1024L
        var total = totalSize()
        if (total <= maxBytes) return
        entries.values.sortedBy { it.time }.forEach { e ->
            if (total > maxBytes && e.songId != keep) { total -= e.size; delete(e.songId) }
        }
    }

    @Synchronized fun clearAll() {
        // Removes only .mp3 and .part files; index.json is then overwritten with an empty array.
        runCatching { dir.listFiles()?.forEach { if (it.name.endsWith(".mp3") || it.name.endsWith(".part")) it.delete() } }
        entries.clear(); saveIndex(); _version.update { it + 1 }
    }

    // ---- 持久化 index.json ----
    @Synchronized private fun loadIndex() {
        entries.clear()
        // A missing or unreadable index leaves the map empty.
        val txt = runCatching { indexFile.readText() }.getOrNull() ?: return
        runCatching {
            val arr = JSONArray(txt)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("songId")
                val f = fileOf(id)
                // Entries whose file is gone are dropped, and size is read from the file on disk
                // because the JSON does not store it.
                if (!f.exists()) continue
                entries[id] = Entry(id, o.optString("name"), o.optString("artist"), o.optString("album"),
                    o.optString("platform", "netease"), o.optString("sourceId"), o.optString("cover"),
                    f.length(), o.optLong("time"))
            }
        }
    }

    @Synchronized private fun saveIndex() {
        val arr = JSONArray()
        for (e in entries.values) {
            arr.put(JSONObject().apply {
                put("songId", e.songId); put("name", e.name); put("artist", e.artist); put("album", e.album)
                put("platform", e.platform); put("sourceId", e.sourceId); put("cover", e.cover); put("time", e.time)
            })
        }
        // Write failures are swallowed, so the in-memory map can differ from the file until the
        // next save succeeds.
        runCatching { indexFile.writeText(arr.toString()) }
    }

    fun formatSize(bytes: Long): String = when {
        // For example, 1536 bytes fails the MB and GB checks and gives "2 KB", since %.0f rounds
        // 1.5 up.
        bytes >= 1024L * 1024 * 1024 -> "%.2f GB".format(bytes / 1024.0 / 1024 / 1024)
        bytes >= 1024L * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024)
        bytes >= 1024 -> "%.0f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }
}
