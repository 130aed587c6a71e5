/*
 * Models a track from a source and converts lists of tracks to a JSON array string and back.
 * toJson and fromJson must use the same short keys. Missing fields read back as defaults, so
 * partial records still load.
 */
package com.prirevo.music.data

import org.json.JSONArray
import org.json.JSONObject

data class Song(
    val sourceId: String,
    val platform: String = "netease", // 来源（搜索时所选平台）：netease / tencent / kugou / kuwo / migu
    val name: String,
    val artist: String,
    val album: String = "",
    val cover: String = "",
    val durationMs: Long = 0,
    val br: Int = 320
) {
    /**
     * Prefixing the platform keeps equal sourceIds on different platforms distinct, for example
     * "netease:123" and "kugou:123".
     */
    val id: String get() = "$platform:$sourceId"
    val subtitle: String get() = if (album.isBlank()) artist else "$artist · $album"

    fun toJson(): JSONObject = JSONObject().apply {
        put("sid", sourceId); put("plat", platform)
        put("name", name); put("artist", artist); put("album", album)
        put("cover", cover); put("dur", durationMs); put("br", br)
    }

    companion object {
        /**
         * A missing "plat" falls back to netease, "br" to 320 and "dur" to 0. A missing "sid" or
         * "name" reads as an empty string.
         */
        fun fromJson(o: JSONObject) = Song(
            sourceId = o.optString("sid"),
            platform = o.optString("plat", "netease"),
            name = o.optString("name"),
            artist = o.optString("artist"),
            album = o.optString("album", ""),
            cover = o.optString("cover", ""),
            durationMs = o.optLong("dur", 0),
            br = o.optInt("br", 320)
        )

        fun listToJson(list: List<Song>): String {
            val arr = JSONArray()
            list.forEach { arr.put(it.toJson()) }
            return arr.toString()
        }

        // 解析失败时保留已解析出的歌曲
        fun listFromJson(raw: String?): MutableList<Song> {
            val out = ArrayList<Song>()
            if (!raw.isNullOrBlank()) {
                runCatching {
                    val arr = JSONArray(raw)
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i)
                        if (o != null) {
                            val song = fromJson(o)
                            if (song.name.isNotBlank()) out.add(song)
                        }
                    }
                }
            }
            return out
        }
    }
}
