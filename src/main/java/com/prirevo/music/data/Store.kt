/*
 * Keeps favorites, recently played songs, named playlists, player settings, per-song lyric
 * offsets, search history and custom sources in one private SharedPreferences file. init must run
 * before any other member, since every accessor reads the lateinit sp. Song lists are converted
 * with Song.listFromJson and Song.listToJson, and playlists, search history and custom sources are
 * stored as JSON strings. Each change reads the whole stored value, edits it in memory and writes
 * it back with apply(), so the disk write happens asynchronously.
 */
package com.prirevo.music.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Store {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        // The isInitialized check makes repeat calls do nothing, and using the application context
        // means no Activity is held by this singleton.
        if (!::sp.isInitialized) sp = ctx.applicationContext.getSharedPreferences("prirevo_music", Context.MODE_PRIVATE)
    }

    // ---- favorites ----
    fun getFavorites(): MutableList<Song> = Song.listFromJson(sp.getString(K_FAV, null))
    fun setFavorites(value: List<Song>) { sp.edit().putString(K_FAV, Song.listToJson(value)).apply() }
    fun isFavorite(id: String) = getFavorites().any { it.id == id }
    /**
     * Returns true when the song was added at the front, and false when every entry with that id
     * was removed.
     */
    fun toggleFavorite(song: Song): Boolean {
        val list = getFavorites()
        val exists = list.any { it.id == song.id }
        if (exists) list.removeAll { it.id == song.id } else list.add(0, song)
        setFavorites(list); return !exists
    }

    // ---- recently played ----
    fun getRecent(): MutableList<Song> = Song.listFromJson(sp.getString(K_RECENT, null))
    /**
     * Only the first 60 entries are written, so with newest-first order the oldest songs drop off.
     */
    fun setRecent(value: List<Song>) { sp.edit().putString(K_RECENT, Song.listToJson(value.take(60))).apply() }
    /**
     * A replayed song moves to the front instead of appearing twice, so pushing B onto [A, B, C]
     * gives [B, A, C].
     */
    fun pushRecent(song: Song) {
        val list = getRecent()
        list.removeAll { it.id == song.id }
        list.add(0, song); setRecent(list)
    }

    // ---- playlists: name -> list ----
    fun playlists(): MutableMap<String, List<Song>> {
        val result = linkedMapOf<String, List<Song>>()
        // With no stored value the map is empty, and a parse failure stops reading and returns the
        // playlists collected so far.
        val raw = sp.getString(K_PLAYLISTS, null) ?: return result
        runCatching {
            val obj = JSONObject(raw)
            val it = obj.keys()
            while (it.hasNext()) {
                val name = it.next()
                // Each playlist is a JSON string nested inside the object, which matches how
                // persistPlaylists writes it.
                result[name] = Song.listFromJson(obj.optString(name))
            }
        }
        return result
    }
    @Throws(JSONException::class)
    fun savePlaylist(name: String, songs: List<Song>) {
        // Saving under an existing name replaces that playlist's songs. A new name is added after
        // the existing ones.
        val all = playlists()
        all[name] = songs.toMutableList()
        persistPlaylists(all)
    }
    @Throws(JSONException::class)
    fun deletePlaylist(name: String) {
        val all = playlists(); all.remove(name); persistPlaylists(all)
    }
    @Throws(JSONException::class)
    private fun persistPlaylists(all: Map<String, List<Song>>) {
        val obj = JSONObject()
        // The whole map is rewritten on every save or delete.
        for ((name, songs) in all) obj.put(name, Song.listToJson(songs))
        sp.edit().putString(K_PLAYLISTS, obj.toString()).apply()
    }

    // ---- settings ----
    var quality: Int
        get() = sp.getInt(K_QUALITY, 320)
        set(v) { sp.edit().putInt(K_QUALITY, v).apply() }
    var fadeSeconds: Int
        get() = sp.getInt(K_FADE, 15)
        set(v) { sp.edit().putInt(K_FADE, v).apply() }
    var eqPreset: Int
        get() = sp.getInt(K_EQ, 0)
        set(v) { sp.edit().putInt(K_EQ, v).apply() }
    var carMode: Boolean
        get() = sp.getBoolean(K_CAR, false)
        set(v) { sp.edit().putBoolean(K_CAR, v).apply() }
    var lastSleepMinutes: Int
        get() = sp.getInt(K_SLEEP_LAST, 0)
        set(v) { sp.edit().putInt(K_SLEEP_LAST, v).apply() }
    var sleepEndAt: Long
        get() = sp.getLong(K_SLEEP_END, 0L)
        set(v) { sp.edit().putLong(K_SLEEP_END, v).apply() }
    var themeId: Int
        get() = sp.getInt(K_THEME, 0)
        set(v) { sp.edit().putInt(K_THEME, v).apply() }
    /** 缓存上限（MB） */
    var cacheLimitMb: Int
        get() = sp.getInt(K_CACHE_LIMIT, 2048)
        set(v) { sp.edit().putInt(K_CACHE_LIMIT, v).apply() }

    /** 单曲歌词偏移（毫秒）；为 0 时删除该项 */
    fun lyricOffset(songId: String): Long = sp.getLong("lyric_off_$songId", 0L)
    fun setLyricOffset(songId: String, offsetMs: Long) {
        // A zero offset removes the key instead of storing 0. The getter's default already returns
        // 0 for a missing key.
        if (offsetMs == 0L) sp.edit().remove("lyric_off_$songId").apply()
        else sp.edit().putLong("lyric_off_$songId", offsetMs).apply()
    }

    // ---- 搜索历史 ----
    fun searchHistory(): List<String> {
        val raw = sp.getString(K_SEARCH_HISTORY, null) ?: return emptyList()
        val out = mutableListOf<String>()
        // Blank entries are dropped when reading, and a malformed array yields the entries read so
        // far.
        runCatching { val arr = JSONArray(raw); for (i in 0 until arr.length()) { val s = arr.optString(i); if (s.isNotBlank()) out.add(s) } }
        return out
    }
    fun pushSearch(keyword: String) {
        // The keyword is trimmed first, and blank input leaves the history unchanged.
        val kw = keyword.trim(); if (kw.isBlank()) return
        val list = searchHistory().toMutableList()
        // Matching ignores case, so pushing "abc" onto ["ABC", "x"] gives ["abc", "x"]. Only the
        // 12 newest entries are then stored.
        list.removeAll { it.equals(kw, ignoreCase = true) }
        list.add(0, kw)
        val arr = JSONArray(); list.take(12).forEach { arr.put(it) }
        sp.edit().putString(K_SEARCH_HISTORY, arr.toString()).apply()
    }
    fun clearSearchHistory() { sp.edit().remove(K_SEARCH_HISTORY).apply() }

    /** 音源平台 id，默认 netease */
    var sourcePlatform: String
        get() = sp.getString(K_PLATFORM, "netease") ?: "netease"
        set(v) { sp.edit().putString(K_PLATFORM, v).apply() }

    // ---- 自定义音源（base, label）----
    fun extraSources(): List<Pair<String, String>> {
        val raw = sp.getString(K_EXTRA_SOURCES, null) ?: return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        runCatching {
            val arr = JSONArray(raw)
            // Entries that are not objects or have a blank base are skipped, and a missing label
            // becomes 自定义.
            for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; val b = o.optString("base"); if (b.isNotBlank()) out += b to o.optString("label", "自定义") }
        }
        return out
    }
    fun addExtraSource(base: String, label: String) {
        // The base string identifies a source, so adding an existing base is ignored even when the
        // label differs.
        val list = extraSources().toMutableList(); if (list.any { it.first == base }) return
        list += base to label; persistExtraSources(list)
    }
    /**
     * Removal matches on base only, whatever the label.
     */
    fun removeExtraSource(base: String) { persistExtraSources(extraSources().filterNot { it.first == base }) }
    private fun persistExtraSources(list: List<Pair<String, String>>) {
        val arr = JSONArray(); list.forEach { arr.put(JSONObject().apply { put("base", it.first); put("label", it.second) }) }
        sp.edit().putString(K_EXTRA_SOURCES, arr.toString()).apply()
    }

    /**
     * Changing any of these keys leaves values saved under the old key unread.
     */
    private const val K_FAV = "favorites"
    private const val K_RECENT = "recent"
    private const val K_PLAYLISTS = "playlists"
    private const val K_QUALITY = "quality"
    private const val K_FADE = "fade_seconds"
    private const val K_EQ = "eq_preset"
    private const val K_CAR = "car_mode"
    private const val K_SLEEP_LAST = "sleep_last"
    private const val K_SLEEP_END = "sleep_end_at"
    private const val K_THEME = "theme_id"
    private const val K_CACHE_LIMIT = "cache_limit_mb"
    private const val K_SEARCH_HISTORY = "search_history"
    private const val K_PLATFORM = "source_platform"
    private const val K_EXTRA_SOURCES = "extra_sources"
}
