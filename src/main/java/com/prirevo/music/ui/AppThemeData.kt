package com.prirevo.music.ui

/** 可切换的主题 */
data class AppThemeData(val id: Int, val name: String, val colors: AppColors)
