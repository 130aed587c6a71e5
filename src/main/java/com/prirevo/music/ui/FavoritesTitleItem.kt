/*
 * Shows the "我的收藏" section title with "全部"; clicking it only calls onOpenPlayer.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 收藏标题 */
internal class FavoritesTitleItem(private val onOpenPlayer: () -> Unit) {
    @Composable fun LazyItemScope.Content() { SectionTitle("我的收藏", "全部") { onOpenPlayer() } }
}
