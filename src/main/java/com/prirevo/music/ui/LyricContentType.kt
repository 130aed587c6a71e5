/*
 * Maps a lyric index to a null content type; an out-of-range index throws.
 */
package com.prirevo.music.ui

import com.prirevo.music.data.LrcLine

class LyricContentType(private val lines: List<LrcLine>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        lines[index]
        return null
    }
}
