/*
 * Renders the "全部分类" section title with "更多" as its second text, and wires its click to
 * onOpenAllCategories.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 全部分类标题 */
internal class AllCategoriesTitleItem(private val onOpenAllCategories: () -> Unit) {
    @Composable fun LazyItemScope.Content() { SectionTitle("全部分类", "更多") { onOpenAllCategories() } }
}
