package com.prirevo.music.ui

import androidx.compose.ui.graphics.Color

/** 可选配色：id 0 为默认深色。 */
object Themes {
    val all = listOf(
        AppThemeData(0, "夜绿", AppColors(
            accent = Color(0xFF1ED760), onAccent = Color(0xFF06140B), accentDim = Color(0xFF14783A), hot = Color(0xFFFF5C7A),
            bg = Color(0xFF0B0E14), bgTop = Color(0xFF12201A), surface1 = Color(0xFF161B24), surface2 = Color(0xFF222938),
            textMain = Color(0xFFF2F4F8), textDim = Color(0xFF8C94A6))),
        AppThemeData(1, "深海", AppColors(
            accent = Color(0xFF4FA3FF), onAccent = Color(0xFF051426), accentDim = Color(0xFF2A5F99), hot = Color(0xFFFF8A4C),
            bg = Color(0xFF0A1020), bgTop = Color(0xFF0F1E3A), surface1 = Color(0xFF131C30), surface2 = Color(0xFF1E2A44),
            textMain = Color(0xFFEEF3FF), textDim = Color(0xFF8895B3))),
        AppThemeData(2, "玫瑰", AppColors(
            accent = Color(0xFFFF6B9A), onAccent = Color(0xFF2A0614), accentDim = Color(0xFF993F5C), hot = Color(0xFFFFC24C),
            bg = Color(0xFF140B10), bgTop = Color(0xFF2A1220), surface1 = Color(0xFF21141B), surface2 = Color(0xFF30202A),
            textMain = Color(0xFFFBEFF4), textDim = Color(0xFFA8909C))),
        AppThemeData(3, "晨光", AppColors(
            accent = Color(0xFF0A8F4E), onAccent = Color(0xFFFFFFFF), accentDim = Color(0xFF8CCFA9), hot = Color(0xFFD6335A),
            bg = Color(0xFFF6F7F9), bgTop = Color(0xFFE4F3EA), surface1 = Color(0xFFFFFFFF), surface2 = Color(0xFFE6E9EF),
            textMain = Color(0xFF15181E), textDim = Color(0xFF5F6775))),
        AppThemeData(4, "奶茶", AppColors(
            accent = Color(0xFFB0652A), onAccent = Color(0xFFFFFFFF), accentDim = Color(0xFFDDB595), hot = Color(0xFFC23B3B),
            bg = Color(0xFFF7F1EA), bgTop = Color(0xFFF0E2D2), surface1 = Color(0xFFFFFBF6), surface2 = Color(0xFFEADFD2),
            textMain = Color(0xFF2A2018), textDim = Color(0xFF75685C))),
    )

    /** 未知 id 回到默认主题 */
    fun byId(id: Int): AppThemeData = all.firstOrNull { it.id == id } ?: all[0]
}
