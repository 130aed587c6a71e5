/*
 * Keys each download row by passing its index and item to key.
 */
package com.prirevo.music.ui

internal class DownloadItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
