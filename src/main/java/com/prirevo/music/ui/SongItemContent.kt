/*
 * Draws one row of a lazy song list: casts the item at index to a song, reads its favourite flag
 * and gives a song row play and favourite actions.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.prirevo.music.data.Song
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlayState
import com.prirevo.music.player.PlayerHolder

internal class SongItemContent(
    private val items: List<Any?>,
    private val state: PlayState,
    private val songs: List<Song>,
    private val onOpenPlayer: () -> Unit,
) : @Composable
(LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index] as Song
        val isCur = state.song?.id == s.id && state.isPlaying
        val fav = Store.isFavorite(s.id)

        // Rebuilt only when songs, index or onOpenPlayer changes; index must match in both items
        // and songs.
        val onClick = remember(songs, index, onOpenPlayer) {
            {
                PlayerHolder.play(songs, index)
                onOpenPlayer()
            }
        }

        // Recreated per song so the toggle acts on the row's current song.
        val onToggleFavorite = remember(s) {
            { Store.toggleFavorite(s) }
        }

        SongRow(
            song = s,
            isCurrent = isCur,
            isFav = fav,
            onClick = onClick,
            onToggleFavorite = onToggleFavorite,
        )
    }
}
