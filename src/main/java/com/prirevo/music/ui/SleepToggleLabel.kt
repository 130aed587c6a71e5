/*
 * Labels the sleep toggle: "cancel timer" in hot while st.sleep.running, otherwise "close" in
 * textDim.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.prirevo.music.player.PlayState

@Composable
fun RowScope.SleepToggleLabel(st: PlayState) {
    Text(if (st.sleep.running) "取消定时" else "关闭", color = if (st.sleep.running) hot else textDim)
}
