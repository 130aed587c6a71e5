/*
 * Adapts a key function that takes an index and a song into an index-only lookup by fetching the
 * song at that index.
 */
package com.prirevo.music.ui

import com.prirevo.music.data.Song

internal class RecentSongKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
