/*
 * Click handler for a recent entry that plays the recent list starting at index, then calls
 * onOpenPlayer.
 */
package com.prirevo.music.ui

import com.prirevo.music.data.Song
import com.prirevo.music.player.PlayerHolder

/** 点击最近播放条目（播放 + 跳转播放页） */
internal class PlayRecentSong(
    private val recent: List<Song>,
    private val index: Int,
    private val onOpenPlayer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        PlayerHolder.play(recent, index)
        onOpenPlayer()
    }
}
