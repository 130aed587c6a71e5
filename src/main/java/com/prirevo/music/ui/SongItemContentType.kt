/*
 * Reports a null content type for every song row.
 */
package com.prirevo.music.ui

internal class SongItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
