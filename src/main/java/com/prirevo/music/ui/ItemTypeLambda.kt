package com.prirevo.music.ui

import com.prirevo.music.data.Song

/** LazyList items 的 type 函数 */
class ItemTypeLambda(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read value is discarded, but the read still throws for an out-of-range index. Every
        // item reports a null type.
        items[index]
        return null
    }
}
