package com.prirevo.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prirevo.music.player.PlayState

/** 取消按钮：定时进行中显示"取消定时"，否则"取消" */
@Composable
fun RowScope.CancelSleepLabel(state: PlayState) =
    Text(if (state.sleep.running) "取消定时" else "取消", color = hot)
