/*
 * Click handler that passes the captured song to Store.toggleFavorite each time it runs.
 */
package com.prirevo.music.ui

import com.prirevo.music.data.Song
import com.prirevo.music.data.Store

/** 列表项收藏切换 */
internal class ToggleListFavorite(private val song: Song) : () -> Unit {
    override fun invoke() { Store.toggleFavorite(song) }
}
