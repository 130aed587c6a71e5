/*
 * Counts down a sleep timer in 200 ms steps on a main-thread coroutine, scaling the player volume
 * down over the final fade window, then pauses playback and restores the volume captured at start.
 * Each change in whole remaining seconds pushes a fresh SleepState to onTick. Store.sleepEndAt
 * holds the end time while running and is reset to 0 on finish or cancel. start cancels any
 * earlier run first.
 */
package com.prirevo.music.player

import androidx.media3.exoplayer.ExoPlayer
import com.prirevo.music.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 睡眠定时：到点（必要时先渐弱）暂停并恢复音量。
 *
 * - 结束时刻写入 [Store]。
 *
 * 协程在主线程调度。
 */
class SleepTimer(
    private val player: ExoPlayer,
    private val onTick: (SleepState) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    private var baseVolume = 1f
    private var lastReportedSecond = -1L

    var state = SleepState()
        private set

    val isRunning: Boolean get() = job != null

    /** 启动定时；[fadeMs] 为尾段渐弱时长（不超过 [totalMs]）。 */
    fun start(totalMs: Long, fadeMs: Long) {
        // Restores the previous run's volume before baseVolume is read again below.
        cancel(restoreVolume = true)
        if (totalMs <= 0) return
        val fade = fadeMs.coerceIn(0L, totalMs)

        // A volume of 0.01 or less falls back to 1f, so the fade and restore never start from near
        // silence.
        baseVolume = if (player.volume > 0.01f) player.volume else 1f
        lastReportedSecond = -1

        // 记录结束时刻
        Store.sleepEndAt = System.currentTimeMillis() + totalMs

        job = scope.launch {
            var elapsed = 0L
            val tick = 200L
            while (elapsed < totalMs) {
                delay(tick)
                elapsed += tick
                val left = (totalMs - elapsed).coerceAtLeast(0L)
                val fading = fade > 0 && left <= fade
                if (fading) {
                    // Linear fade: with fade 10000 and left 2500, f is 0.25 and volume becomes a
                    // quarter of baseVolume.
                    val f = (left.toFloat() / fade).coerceIn(0f, 1f)
                    runCatching { player.volume = baseVolume * f }
                }
                // 仅在秒数变化时上报，约 1Hz，避免逐 200ms 刷 UI
                val sec = (left + 999) / 1000
                // Ceiling seconds: left 1200 gives 2, and left 0 gives 0, so the final zero state
                // is still reported.
                if (sec != lastReportedSecond) {
                    lastReportedSecond = sec
                    state = SleepState(totalMs, left, running = true, fading = fading)
                    onTick(state)
                }
                if (left <= 0) break
            }
            runCatching {
                player.pause()
                player.volume = baseVolume
            }
            // Clearing job turns isRunning false once the timer ends on its own.
            job = null
            Store.sleepEndAt = 0L
            state = SleepState()
            onTick(state)
        }
    }

    /** 取消定时；[restoreVolume] 为 true 时连带恢复播放音量（默认行为）。 */
    fun cancel(restoreVolume: Boolean = true) {
        job?.cancel()
        job = null
        if (restoreVolume) runCatching { player.volume = baseVolume }
        Store.sleepEndAt = 0L
        // Only a reported running state triggers a reset callback, so cancelling an idle timer
        // stays silent.
        if (state.running) {
            state = SleepState()
            onTick(state)
        }
    }
}
