/*
 * Wraps CategoryGrid as a lazy-list item, passing the single-category callback and the open-all
 * callback through unchanged.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 分类网格 */
internal class CategoryGridItem(
    private val onOpenCategory: (String) -> Unit,
    private val onOpenAllCategories: () -> Unit,
) {
    @Composable fun LazyItemScope.Content() { CategoryGrid(onOpenCategory, onOpenAllCategories) }
}
