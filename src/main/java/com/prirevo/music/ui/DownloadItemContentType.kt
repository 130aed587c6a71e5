/*
 * Reports a null content type for every download row.
 */
package com.prirevo.music.ui

internal class DownloadItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
