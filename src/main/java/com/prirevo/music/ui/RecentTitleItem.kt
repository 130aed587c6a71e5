/*
 * Shows the "最近播放" section title with "全部"; clicking it calls onOpenPlayer, just like the
 * favorites title.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 最近播放标题 */
internal class RecentTitleItem(private val onOpenPlayer: () -> Unit) {
    @Composable fun LazyItemScope.Content() { SectionTitle("最近播放", "全部") { onOpenPlayer() } }
}
