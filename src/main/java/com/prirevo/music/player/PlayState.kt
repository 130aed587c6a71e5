package com.prirevo.music.player

import com.prirevo.music.data.Song

/** 播放的全量状态（一个扁平 data class） */
data class PlayState(
    val connected: Boolean = false,
    val song: Song? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val buffering: Boolean = false,
    val speed: Float = 1f,
    val sleep: SleepState = SleepState(),
    val queue: List<Song> = emptyList(),
    val eqPreset: Int = 0,
    val error: String? = null,
)
