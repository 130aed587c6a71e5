/*
 * Places SearchEntry in a lazy-list item and hands it onOpenSearch as its only callback.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 搜索入口 Item */
internal class SearchEntryItem(
    private val onOpenSearch: () -> Unit,
) {
    @Composable fun LazyItemScope.Content() { SearchEntry(onOpenSearch) }
}
