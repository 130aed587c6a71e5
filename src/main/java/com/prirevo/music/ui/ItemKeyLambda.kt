/*
 * Turns an (index, song) key function into an index-only one by reading items[index].
 */
package com.prirevo.music.ui

import com.prirevo.music.data.Song

/** LazyList items 的 key 函数 */
class ItemKeyLambda(
    private val key: (idx: Int, s: Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
