package com.prirevo.music.ui

import com.prirevo.music.data.Song

/**
 * Gives null for every valid index; an out-of-range index throws.
 */
internal class RecentSongContentType(
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // Items have no content type; the lookup still checks the index.
        items[idx]
        return null
    }
}
