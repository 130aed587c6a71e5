/*
 * Defines the contract for a music backend: search gives Song lists, url a playable link and lyric
 * a pair of texts, each chosen by platform code.
 */
package com.prirevo.music.data

import java.io.UnsupportedEncodingException

/**
 * 音乐数据源抽象：每个源负责 搜索/取链/歌词，通过 key 区分。
 *
 * base 即后端根地址。
 */
interface MusicSource {
    /** 稳定唯一标识，如 "meting:<base>" */
    val key: String
    val kind: String
    /** 展示名 */
    val label: String
    val base: String
    /** 该源理论支持的平台代码（实际可用性以探测为准） */
    val platforms: Set<String>

    /**
     * Callers of search must handle UnsupportedEncodingException.
     */
    @Throws(UnsupportedEncodingException::class)
    fun search(keyword: String, platform: String, page: Int, count: Int): List<Song>?
    fun url(platform: String, id: String, br: Int): String?
    fun lyric(platform: String, id: String): Pair<String, String>?
    /** 用一次轻量搜索探测该源在某平台是否可用 */
    fun probe(platform: String): Boolean
}
