/*
 * Calls Store.toggleFavorite on the captured song, exactly as ToggleListFavorite does.
 */
package com.prirevo.music.ui

import com.prirevo.music.data.Song
import com.prirevo.music.data.Store

/** 最近播放条目收藏切换 */
internal class ToggleRecentFavorite(private val song: Song) : () -> Unit {
    override fun invoke() { Store.toggleFavorite(song) }
}
