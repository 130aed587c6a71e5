/*
 * Draws one row of a lazy downloads list: casts the item at index to a download entry and gives a
 * download row its play and delete actions.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.prirevo.music.data.Downloads
import com.prirevo.music.player.PlayState
import com.prirevo.music.player.PlayerHolder

internal class DownloadItemContent(
    private val items: List<Any?>,
    private val state: PlayState,
    private val downloads: List<Downloads.Entry>,
    private val onOpenPlayer: () -> Unit,
) : @Composable
(LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index] as Downloads.Entry
        // True only when this entry's song is loaded and playing, so a paused song is not
        // highlighted.
        val isCur = state.song?.id == e.songId && state.isPlaying

        val onClick = remember(downloads, index, onOpenPlayer) {
            {
                // Plays the whole downloads list from index, so items and downloads must share
                // indexes.
                val all = downloads.map { it.toSong() }
                PlayerHolder.play(all, index)
                onOpenPlayer()
            }
        }

        val onDelete = remember(e) {
            { Downloads.delete(e.songId) }
        }

        DownloadRow(
            entry = e,
            isCurrent = isCur,
            onClick = onClick,
            onDelete = onDelete,
        )
    }
}
