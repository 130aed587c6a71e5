/*
 * Lays out the car-mode and sleep-mode cards side by side in one row, each with its own title,
 * subtitle, icon, two-color list and click callback.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 车载/助眠模式卡片 */
internal class ModeCardsItem(
    private val onOpenCar: () -> Unit,
    private val onOpenSleep: () -> Unit,
) {
    @Composable fun LazyItemScope.Content() {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) on both cards splits the leftover width equally: a 360dp row loses 32dp
            // to horizontal padding and 10dp to spacing, which leaves 318dp, so each card gets
            // 159dp.
            ModeCard("车载模式", "横屏 · 大按钮", Icons.Filled.DirectionsCar, listOf(Color(0xFF12372C), Color(0xFF1B2350)),
                Modifier.weight(1f), onOpenCar)
            ModeCard("助眠模式", "定时 · 渐弱", Icons.Filled.Bedtime, listOf(Color(0xFF13203E), Color(0xFF2C1B3D)),
                Modifier.weight(1f), onOpenSleep)
        }
    }
}
