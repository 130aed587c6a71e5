/*
 * Click handler for a favorites entry that starts playback of the whole favorites list at index,
 * then calls onOpenPlayer.
 */
package com.prirevo.music.ui

import com.prirevo.music.data.Song
import com.prirevo.music.player.PlayerHolder

/** 点击收藏条目（播放 + 跳转播放页） */
internal class PlayFavoriteSong(
    private val favs: List<Song>,
    private val index: Int,
    private val onOpenPlayer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        PlayerHolder.play(favs, index)
        onOpenPlayer()
    }
}
