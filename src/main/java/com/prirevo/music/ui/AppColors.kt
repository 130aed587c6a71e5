package com.prirevo.music.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * 主题调色板。
 */
data class AppColors(
    val accent: Color,
    val onAccent: Color,
    val accentDim: Color,
    val hot: Color,
    val bg: Color,
    val bgTop: Color,
    val surface1: Color,
    val surface2: Color,
    val textMain: Color,
    val textDim: Color,
) {
    /** 背景亮度 > 0.5 即视为浅色调 */
    val isLight: Boolean get() = bg.luminance() > 0.5f
}
