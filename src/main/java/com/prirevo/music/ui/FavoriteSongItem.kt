/*
 * Renders one favorites row: it fetches the song by index, marks it active only when the player
 * holds that song id and is playing, and builds its play and favorite-toggle actions.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prirevo.music.data.Song
import com.prirevo.music.player.PlayState

internal class FavoriteSongItem(
    private val items: List<Song>,
    private val state: PlayState,
    private val favs: List<Song>,
    private val onOpenPlayer: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val song = items[idx]
        val active = state.song?.id == song.id && state.isPlaying
        val openPlayer = PlayFavoriteSong(favs, idx, onOpenPlayer)
        val onClick = ToggleListFavorite(song)
        // The favorite flag is fixed at true, with no store lookup.
        SongRow(song, active, true, openPlayer, onClick)
    }
}
