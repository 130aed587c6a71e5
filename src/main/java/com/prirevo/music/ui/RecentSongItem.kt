/*
 * Renders one recently played row the same way as the favorites row, but reads the favorite flag
 * from Store and starts playback from the recent list at the row index.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prirevo.music.data.Song
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlayState

internal class RecentSongItem(
    private val items: List<Song>,
    private val state: PlayState,
    private val recent: List<Song>,
    private val onOpenPlayer: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val song = items[idx]
        // A paused current song gives false, so only a playing match is highlighted.
        val active = state.song?.id == song.id && state.isPlaying
        val fav = Store.isFavorite(song.id)
        val openPlayer = PlayRecentSong(recent, idx, onOpenPlayer)
        val onClick = ToggleRecentFavorite(song)
        SongRow(song, active, fav, openPlayer, onClick)
    }
}
