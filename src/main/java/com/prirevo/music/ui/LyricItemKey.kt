/*
 * Adapts keyOf into an index-to-key function, passing each index along with its line.
 */
package com.prirevo.music.ui

import com.prirevo.music.data.LrcLine

class LyricItemKey(
    private val keyOf: (Int, LrcLine) -> Any,
    private val lines: List<LrcLine>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = keyOf(i, lines[i])
}
