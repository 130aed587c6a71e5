/*
 * Draws the full player for the current PlayState: header, cover with favourite and download
 * controls, a chip bar, an inline save-playlist row, an error banner, scrolling lyrics, the seek
 * slider and transport buttons, then an effects or sleep dialog. Playback commands go straight to
 * PlayerHolder, favourites, lyric offsets and playlists to Store, downloads to Downloads.
 * Favourite, lyric offset and lyric lines are remembered under the song id, so they reload on a
 * song change. The lyrics load in a LaunchedEffect, and the highlighted line follows
 * state.positionMs plus the offset.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirevo.music.data.Downloads
import com.prirevo.music.data.LrcLine
import com.prirevo.music.data.MusicApi
import com.prirevo.music.data.Store
import com.prirevo.music.player.EqualizerFx
import com.prirevo.music.player.PlayState
import com.prirevo.music.player.PlayerHolder

/**
 * Playback rates the speed chip cycles through, in this order.
 */
private val SPEEDS = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

/** 播放页：封面、歌词、进度、控制、音效、定时、下载、存歌单。 */
@Composable
fun PlayerScreen(state: PlayState, onBack: () -> Unit, onCar: () -> Unit) {
    val song = state.song
    var dialog by remember { mutableStateOf(0) } // 0 关 1 音效 2 定时 3 存歌单（行内）
    var repeatAll by remember { mutableStateOf(false) }
    var shuffled by remember { mutableStateOf(false) }
    // Keyed by song id, so the heart is re-read from Store when the song changes.
    var fav by remember(song?.id) { mutableStateOf(song != null && Store.isFavorite(song.id)) }
    // Offset in ms kept per song in Store, 0 when there is no song.
    var offset by remember(song?.id) { mutableStateOf(song?.let { Store.lyricOffset(it.id) } ?: 0L) }
    // Reset to empty on a song change until the new lyrics arrive.
    var lines by remember(song?.id) { mutableStateOf<List<LrcLine>>(emptyList()) }
    // Non-null only while the slider is dragged; it holds the thumb so position updates do not
    // pull it back.
    var dragging by remember { mutableStateOf<Float?>(null) }
    val progress by Downloads.progress.collectAsState()
    val dlVersion by Downloads.version.collectAsState()
    // Re-checked whenever Downloads bumps its version, so a finished download switches the icon
    // while the screen stays open.
    val downloaded = remember(dlVersion, song?.id) { song != null && Downloads.isDownloaded(song.id) }
    // A failed lyric fetch leaves an empty list, which shows the 暂无歌词 hint.
    LaunchedEffect(song?.id) { if (song != null) lines = runCatching { MusicApi.lyric(song) }.getOrDefault(emptyList()) }
    // The offset moves the lyrics against the audio: +500 shows each line half a second earlier.
    val cur = lines.indexOfLast { it.timeMs <= state.positionMs + offset }
    // cur is -1 before the first line; e.g. with offset 500 at position 9600 the compared time is
    // 10100, so a line at 10000 is current.
    val listState = rememberLazyListState()
    // Scrolls so the current line sits third from the top, e.g. cur 5 scrolls to item 3, while cur
    // 0 or 1 goes to the top.
    LaunchedEffect(cur) { if (cur >= 0) listState.animateScrollToItem((cur - 2).coerceAtLeast(0)) }

    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).clickable { onBack() }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.ArrowBack, "返回", Modifier.size(22.dp), tint = textMain)
            }
            Text("正在播放", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onCar) { Icon(Icons.Filled.DirectionsCar, "车载模式", tint = textMain) }
        }
        // With no song only the header and a hint are drawn; return@Column ends the column's
        // content early.
        if (song == null) { EmptyHint("还没有在播放的歌"); return@Column }

        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            CoverImage(song.cover, 96.dp, Modifier, 16.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(song.name, color = textMain, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(song.subtitle, color = textDim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The heart takes its new value from toggleFavorite's result rather than flipping
            // locally.
            IconButton(onClick = { fav = Store.toggleFavorite(song) }) {
                Icon(if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (fav) "取消收藏" else "收藏", tint = if (fav) hot else textDim)
            }
            // p is this song's entry in the download progress map, if it has one.
            val p = progress[song.id]
            // A finished download wins over progress; with neither, the button queues the song.
            when {
                downloaded -> Icon(Icons.Filled.DownloadDone, "已下载", Modifier.padding(12.dp), tint = accent)
                p != null -> CircularProgressIndicator(progress = { p }, modifier = Modifier.padding(12.dp).size(22.dp), color = accent, strokeWidth = 2.dp)
                else -> IconButton(onClick = { Downloads.enqueue(song) }) { Icon(Icons.Filled.Download, "下载", tint = textDim) }
            }
        }

        // ── 功能条：倍速 / 音效 / 定时 / 存歌单 / 歌词偏移 ──
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Steps to the next speed and wraps: 1.0 is index 1 so 1.25 follows, 2.0 wraps to
            // 0.75, and a speed not in the list (index -1) also lands on 0.75.
            Chip("${state.speed}x") { PlayerHolder.setSpeed(SPEEDS[(SPEEDS.indexOf(state.speed) + 1) % SPEEDS.size]) }
            Chip("音效·${EqualizerFx.labelOf(state.eqPreset)}") { dialog = 1 }
            // While a sleep timer runs, the chip shows the time left through fmt.
            Chip(if (state.sleep.running) "定时 ${fmt(state.sleep.leftMs)}" else "定时") { dialog = 2 }
            Chip("存为歌单") { dialog = 3 }
            // Each tap moves the offset by 500 ms and stores it for this song at once.
            Chip("歌词-0.5s") { offset -= 500; Store.setLyricOffset(song.id, offset) }
            Chip("歌词+0.5s") { offset += 500; Store.setLyricOffset(song.id, offset) }
        }

        if (dialog == 3) {
            // The default name counts existing playlists, e.g. two saved gives 歌单 3; it is
            // remembered only while the row shows, so reopening recomputes it.
            var name by remember { mutableStateOf("歌单 ${Store.playlists().size + 1}") }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(value = name, onValueChange = { name = it }, singleLine = true,
                    textStyle = TextStyle(color = textMain, fontSize = 14.sp), cursorBrush = SolidColor(accent),
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(surface1).padding(10.dp))
                // Saves the trimmed name with the current queue; a blank name or an empty queue
                // keeps the row open and saves nothing.
                Chip("保存") { if (name.isNotBlank() && state.queue.isNotEmpty()) { Store.savePlaylist(name.trim(), state.queue); dialog = 0 } }
                Chip("取消") { dialog = 0 }
            }
        }

        // The banner stays until 知道了 calls clearError.
        state.error?.let { err ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(10.dp)).background(hot.copy(alpha = 0.15f))
                .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("播放出错：$err", color = hot, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text("知道了", color = hot, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { PlayerHolder.clearError() }.padding(4.dp))
            }
        }

        // ── 歌词 ──
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (lines.isEmpty()) EmptyHint("暂无歌词")
            else LazyColumn(state = listState, contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp)) {
                items(lines.size, LyricItemKey({ i, l -> "$i:${l.timeMs}" }, lines), LyricContentType(lines)) { i ->
                    LyricItem(lines, cur, { t -> PlayerHolder.seekTo(t - offset) }, i)
                }
            }
        }

        // ── 进度 ──
        val dur = state.durationMs.coerceAtLeast(1L)
        // dur is at least 1, so the division never divides by zero; with duration 0 any position
        // above 0 puts the thumb at the end. On release the fraction is scaled back, e.g. 0.25 of
        // 200000 ms seeks to 50000 ms, and dragging is cleared.
        Slider(
            value = dragging ?: (state.positionMs.toFloat() / dur).coerceIn(0f, 1f),
            onValueChange = { dragging = it },
            onValueChangeFinished = { dragging?.let { PlayerHolder.seekTo((it * dur).toLong()) }; dragging = null },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = surface2)
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
            // The left label takes the spare width so the duration sits at the right edge.
            Text(fmt(state.positionMs), color = textDim, fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text(fmt(state.durationMs), color = textDim, fontSize = 11.sp)
        }

        // ── 控制 ──
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically) {
            // The shuffle and repeat highlights are local flags that start false each time this
            // screen is composed anew; each tap sends the command and flips the flag.
            CtrlIcon(Icons.Filled.Shuffle, "随机", if (shuffled) accent else textDim) { PlayerHolder.shuffle(); shuffled = !shuffled }
            // Seeks 10 s back from the current position; the matching button below seeks 10 s
            // ahead.
            CtrlIcon(Icons.Filled.Replay10, "后退10秒", textMain) { PlayerHolder.seekBy(-10_000) }
            CtrlIcon(Icons.Filled.SkipPrevious, "上一首", textMain) { PlayerHolder.previous() }
            // The main button is a 64 dp accent circle; tapping it toggles play and pause.
            Box(Modifier.size(64.dp).clip(CircleShape).background(accent).clickable { PlayerHolder.toggle() },
                contentAlignment = Alignment.Center) {
                Icon(if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (state.isPlaying) "暂停" else "播放",
                    tint = onAccent, modifier = Modifier.size(34.dp))
            }
            CtrlIcon(Icons.Filled.SkipNext, "下一首", textMain) { PlayerHolder.next() }
            CtrlIcon(Icons.Filled.Forward10, "快进10秒", textMain) { PlayerHolder.seekBy(10_000) }
            // The flag is flipped first, then its new value is sent to the player.
            CtrlIcon(Icons.Filled.Repeat, "列表循环", if (repeatAll) accent else textDim) { repeatAll = !repeatAll; PlayerHolder.setRepeatAll(repeatAll) }
        }
    }

    // Dialogs are drawn after the column, outside its layout; value 3 is the inline row above and
    // has no branch here.
    when (dialog) {
        1 -> AlertDialog(onDismissRequest = { dialog = 0 }, confirmButton = { TextButton(onClick = { dialog = 0 }) { Text("关闭") } },
            title = { Text("音效") }, containerColor = surface2, text = {
                Column {
                    // The preset index doubles as the id sent to setEqPreset and compared with
                    // state.eqPreset.
                    EqualizerFx.PRESETS.forEachIndexed { index, preset ->
                        val selected = index == state.eqPreset
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(if (selected) accent.copy(alpha = 0.12f) else Color.Transparent)
                            .clickable { PlayerHolder.setEqPreset(index); dialog = 0 }.padding(horizontal = 12.dp, vertical = 12.dp)) {
                            Text(preset.label, color = if (selected) accent else textMain, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            if (selected) Text("✓", color = accent)
                        }
                    }
                }
            })
        // The confirm button cancels a running timer before closing, and only closes otherwise.
        2 -> AlertDialog(onDismissRequest = { dialog = 0 },
            confirmButton = { TextButton(onClick = { if (state.sleep.running) PlayerHolder.cancelSleep(); dialog = 0 }) { SleepToggleLabel(state) } },
            title = { Text("定时关闭") }, containerColor = surface2, text = {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tile starts a timer of that many minutes with the fade length from
                    // Store, then closes the dialog.
                    listOf(15, 30, 60, 90).forEach { m ->
                        Box(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(surface1)
                            .clickable { PlayerHolder.startSleep(m, Store.fadeSeconds); dialog = 0 }.padding(vertical = 14.dp),
                            contentAlignment = Alignment.Center) { Text("$m 分钟", color = textMain, fontSize = 13.sp) }
                    }
                }
            })
    }
}

@Composable
private fun Chip(text: String, onClick: () -> Unit) {
    // Clip and background come before clickable and padding, so the pill shape is the tap area.
    Text(text, color = textMain, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(surface1)
        .clickable { onClick() }.padding(horizontal = 12.dp, vertical = 7.dp))
}

@Composable
private fun CtrlIcon(icon: ImageVector, desc: String, tint: Color, onClick: () -> Unit) {
    // Icons are 26 dp inside the IconButton's own touch target.
    IconButton(onClick = onClick) { Icon(icon, desc, tint = tint, modifier = Modifier.size(26.dp)) }
}
