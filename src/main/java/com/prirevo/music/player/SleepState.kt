package com.prirevo.music.player

/** 睡眠定时状态：剩余/总长以毫秒计 */
data class SleepState(
    val totalMs: Long = 0L,
    val leftMs: Long = 0L,
    val running: Boolean = false,
    val fading: Boolean = false,
)
