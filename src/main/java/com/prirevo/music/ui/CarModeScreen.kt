/*
 * Renders a landscape car screen with large tap targets, drawn from the PlayState passed in, while
 * every user action goes out through PlayerHolder calls or the onExit callback. CarModeScreen
 * keeps three pieces of local state: the clock text, which dialog is open, and which quick-play
 * keyword is loading. Taps change that state and recomposition redraws it. A DisposableEffect ties
 * the orientation and keep-screen-on changes to the time the screen is in composition, and a
 * LaunchedEffect keeps the clock text updated. CarButton and QuickChip are private tap targets
 * used by the main layout.
 */
package com.prirevo.music.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirevo.music.data.MusicApi
import com.prirevo.music.data.Store
import com.prirevo.music.player.EqualizerFx
import com.prirevo.music.player.PlayState
import com.prirevo.music.player.PlayerHolder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 车载模式：横屏 + 大字大按钮。
 * 进入时强制横屏 + 保持屏幕常亮；退出时恢复。
 */
@Composable
fun CarModeScreen(state: PlayState, onExit: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var clockText by remember { mutableStateOf("") }
    // Only 2 and 3 open a dialog in the when block at the bottom; 0, or any other value, shows no
    // dialog.
    var sheet by remember { mutableStateOf(0) } // 0 关 2 音效 3 定时
    // Holds the keyword being searched, or an empty string when none is; each chip compares it
    // with its own keyword to swap its label for the loading text.
    var quickLoading by remember { mutableStateOf("") }

    // 按关键词搜索并播放第一页结果；搜索期间该关键词的按钮显示加载中
    fun quickPlay(keyword: String) {
        // Set before the coroutine launches, so the tapped chip shows loading on the next
        // recomposition.
        quickLoading = keyword
        scope.launch {
            // A thrown exception and an empty result both end with nothing played; only a
            // non-empty list reaches PlayerHolder.play, starting at index 0.
            runCatching { MusicApi.search(keyword, count = 20) }.getOrDefault(emptyList()).takeIf { it.isNotEmpty() }
                ?.let { PlayerHolder.play(it, 0) }
            // Reached whether or not the search succeeded, because runCatching keeps a failure
            // from ending the coroutine before this line.
            quickLoading = ""
        }
    }

    // 进入车载：强制横屏 + 常亮；退出：恢复方向 + 关闭常亮
    DisposableEffect(Unit) {
        // If the context is not an Activity, the safe calls skip both the orientation change and
        // the screen-on flag, and onDispose then does nothing.
        val activity = ctx as? Activity
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            // Orientation is set to unspecified, not to a saved earlier value, so the system
            // chooses the orientation again after leaving.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // 时钟 10s 更新一次
    LaunchedEffect(Unit) {
        // The formatter is built once per effect launch and reused on every tick; it gives 24-hour
        // time, e.g. 14:05.
        val f = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The loop has no exit condition and stops only when the effect's coroutine is cancelled
        // as the screen leaves composition; with a 10 s tick, the shown minute can lag the real
        // one by up to about 10 s.
        while (true) {
            clockText = f.format(Date()); delay(10_000)
        }
    }

    // The left column has a fixed 300 dp width, and the right column takes the remaining width
    // through weight(1f).
    Row(
        modifier = Modifier.fillMaxSize().background(bg).statusBarsPadding()
            .padding(horizontal = 24.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
    ) {
        // 左：封面 + 大标题（固定宽度）
        Column(Modifier.fillMaxHeight().width(300.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            val cur = state.song
            // With no current song, the left column shows only a prompt text.
            if (cur != null) {
                CoverImage(cur.cover, 210.dp, Modifier, 20.dp)
                Spacer(Modifier.height(16.dp))
                Text(
                    cur.name, color = textMain, fontSize = 24.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(6.dp))
                Text(cur.artist, color = textDim, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else Text("选首歌开始", color = textDim, fontSize = 16.sp)
        }
        Spacer(Modifier.width(20.dp))
        // 右：顶栏 + 大按钮 + 快捷按钮
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
            // 顶栏：时间（大）+ 定时徽标 + 退出
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(clockText, color = textMain, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(14.dp))
                // The badge appears only while a sleep timer runs, and it shows leftMs as
                // formatted by fmt.
                if (state.sleep.running) {
                    Row(
                        Modifier.clip(RoundedCornerShape(20.dp)).background(accent.copy(alpha = 0.15f))
                            .padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.Timer, null, tint = accent, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(fmt(state.sleep.leftMs), color = accent, fontSize = 12.sp)
                    }
                }
                // This weighted spacer pushes the close button to the right end of the top bar.
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(surface2).clickable { onExit() },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.Close, null, tint = textDim, modifier = Modifier.size(20.dp)) }
            }

            // 中：超大按钮
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CarButton(Icons.Filled.SkipPrevious, 84.dp, surface2) { PlayerHolder.previous() }
                Spacer(Modifier.width(30.dp))
                // The central target is 128 dp, larger than the 84 dp skip buttons. A tap only
                // calls toggle, so the icon changes when a new state.isPlaying arrives.
                Box(
                    Modifier.size(128.dp).clip(CircleShape).background(accent).clickable { PlayerHolder.toggle() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, "播放",
                        tint = onAccent, modifier = Modifier.size(66.dp)
                    )
                }
                Spacer(Modifier.width(30.dp))
                CarButton(Icons.Filled.SkipNext, 84.dp, surface2) { PlayerHolder.next() }
            }

            // 底：快捷入口
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The searched keyword can differ from the label. The second chip shows 车载嗨曲 but
                // searches '车载 嗨曲' with a space, and its loading check compares against that same
                // spaced string.
                QuickChip(if (quickLoading == "DJ舞曲") "加载中…" else "🔥 DJ舞曲", Modifier.weight(1f)) { quickPlay("DJ舞曲") }
                QuickChip(if (quickLoading == "车载 嗨曲") "加载中…" else "🚗 车载嗨曲", Modifier.weight(1f)) { quickPlay("车载 嗨曲") }
                QuickChip(if (quickLoading == "慢摇") "加载中…" else "🌙 慢摇", Modifier.weight(1f)) { quickPlay("慢摇") }
                // These two buttons set sheet to choose the dialog below: 2 for presets, 3 for the
                // sleep timer.
                CarButton(Icons.Filled.Equalizer, 56.dp, surface2) { sheet = 2 }
                CarButton(Icons.Filled.Timer, 56.dp, surface2) { sheet = 3 }
            }
        }
    }

    // 车载专用 2 个弹窗：音效 / 定时
    when (sheet) {
        // Tapping outside the dialog and pressing the button both reset sheet to 0, which closes
        // it.
        2 -> AlertDialog(onDismissRequest = { sheet = 0 }, confirmButton = { TextButton(onClick = { sheet = 0 }) { Text("关闭") } }, title = { Text("音效") }, text = {
            Column {
                // The list index serves as the preset id. It is compared with state.eqPreset for
                // the check mark and passed to setEqPreset, so reordering PRESETS changes which
                // index each row sends.
                EqualizerFx.PRESETS.forEachIndexed { index, preset ->
                    val selected = index == state.eqPreset
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(if (selected) accent.copy(alpha = 0.12f) else Color.Transparent)
                            .clickable { PlayerHolder.setEqPreset(index); sheet = 0 }.padding(horizontal = 12.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(preset.label, color = if (selected) accent else textMain, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        if (selected) Text("✓", color = accent)
                    }
                }
            }
        }, containerColor = surface2)
        // The confirm button calls cancelSleep in both cases; only its label changes with
        // state.sleep.running.
        3 -> AlertDialog(onDismissRequest = { sheet = 0 }, confirmButton = { TextButton(onClick = { PlayerHolder.cancelSleep(); sheet = 0 }) { Text(if (state.sleep.running) "取消定时" else "关闭") } }, title = { Text("定时关闭") }, text = {
            Column { listOf(30, 60, 90).chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { m ->
                        Box(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(surface1)
                                .clickable { PlayerHolder.startSleep(m, Store.fadeSeconds); sheet = 0 }.padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center
                        ) { Text("$m 分钟", color = textMain, fontSize = 15.sp) }
                    }
                }
            }}
        }, containerColor = surface2)
    }
}

/**
 * The icon scales with the button at 42% of its size, e.g. 84 dp gives about 35 dp and 56 dp gives
 * about 23.5 dp; it carries no content description.
 */
@Composable
private fun CarButton(icon: ImageVector, size: Dp, bg: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(size).clip(CircleShape).background(bg).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, tint = textMain, modifier = Modifier.size(size * 0.42f)) }
}

/**
 * The caller's modifier is applied first, so a Row weight takes effect before the clip, background
 * and padding; the 14 dp vertical padding sets the chip's height around one line of text.
 */
@Composable
private fun QuickChip(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(surface1).clickable { onClick() }.padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
