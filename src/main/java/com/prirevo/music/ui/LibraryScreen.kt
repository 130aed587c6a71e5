/*
 * Builds the "My music" library page in Compose: a header with a theme-picker button and a
 * music-source chip, four stat cards that also act as tab selectors, and a body that switches
 * between favorites, recent plays, downloads and playlists. One local tab integer both highlights
 * a card and picks which branch of the body is drawn. Favorites, recent plays and playlists come
 * from Store. Download rows and their total size are read again each time the Downloads version
 * flow emits. Tapping a song or a playlist passes the list and a start index to PlayerHolder.play,
 * then calls onOpenPlayer, while the theme dialog is drawn over the page whenever showThemeDialog
 * is true.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirevo.music.data.Downloads
import com.prirevo.music.data.SourceManager
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlayState
import com.prirevo.music.player.PlayerHolder

// 收藏 / 最近 / 已存 / 歌单
@Composable
fun LibraryScreen(
    state: PlayState,
    currentTheme: Int,
    onThemeChange: (Int) -> Unit,
    showThemeDialog: Boolean,
    onShowThemeChange: (Boolean) -> Unit,
    onOpenPlayer: () -> Unit,
    onOpenSource: () -> Unit
) {
    // Tab index: 0 favorites, 1 recent, 2 downloads, 3 playlists, in the same order as the stat
    // cards below.
    var tab by remember { mutableStateOf(0) }
    // With no key, remember reads favorites and recent once when the screen enters composition and
    // keeps those same lists across recompositions.
    val fav = remember { Store.getFavorites() }
    val recent = remember { Store.getRecent() }
    // Held as state so that assigning a fresh list after a playlist deletion recomposes both the
    // playlist card count and the list.
    var playlists by remember { mutableStateOf(Store.playlists()) }

    // 下载中心：订阅版本号，下载/删除后列表自动刷新
    val dlVersion by Downloads.version.collectAsState()
    // Keyed on dlVersion, so the list and the size are read again only when the version changes,
    // not on every recomposition.
    val downloadedList = remember(dlVersion) { Downloads.list() }
    val totalSize = remember(dlVersion) { Downloads.totalSize() }

    // Only tabs 0 and 1 use a plain song list. Tab 3 gets an empty list here, which is what sends
    // a screen with no playlists to the empty hint further down.
    val source = when (tab) {
        0 -> fav
        1 -> recent
        else -> emptyList()
    }

    // The outer Box lets the theme dialog be composed on top of the column instead of below it.
    Box(modifier = Modifier.fillMaxSize()) {
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 14.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("我的音乐", fontSize = 25.sp, fontWeight = FontWeight.Bold, color = textMain, modifier = Modifier.weight(1f))
            // 配色入口
            IconButton(onClick = { onShowThemeChange(true) }) {
                // Two half-disc arcs make the icon. Starting at 90° and sweeping 180° fills the
                // left half in the text color; starting at -90° fills the right half in the accent
                // color.
                Canvas(modifier = Modifier.size(20.dp)) {
                    drawArc(color = palette.textMain, startAngle = 90f, sweepAngle = 180f, useCenter = true)
                    drawArc(color = palette.accent, startAngle = -90f, sweepAngle = 180f, useCenter = true)
                }
            }
            // 音源入口
            Row(
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(surface1)
                    .clickable { onOpenSource() }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Cloud, null, tint = accent, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(5.dp))
                // Shows the display label of the currently selected platform; tapping the chip
                // hands off to the source screen through onOpenSource.
                Text(SourceManager.labelOf(SourceManager.platform), color = accent, fontSize = 12.sp)
            }
        }

        // 数据统计卡：点击切换
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each card shows a count and sets tab when tapped; for example, with 12 favorites the
            // first card reads 12, and tapping it sets tab to 0.
            StatCard(Icons.Filled.Favorite, fav.size.toString(), "收藏", tab == 0, Modifier.weight(1f)) { tab = 0 }
            StatCard(Icons.Filled.History, recent.size.toString(), "最近", tab == 1, Modifier.weight(1f)) { tab = 1 }
            StatCard(Icons.Filled.DownloadDone, downloadedList.size.toString(), "已存", tab == 2, Modifier.weight(1f)) { tab = 2 }
            StatCard(Icons.Filled.PlaylistPlay, playlists.size.toString(), "歌单", tab == 3, Modifier.weight(1f)) { tab = 3 }
        }
        Spacer(Modifier.height(12.dp))

        // Downloads are checked first, so tab 2 never reaches the generic song-list branch.
        if (tab == 2) {
            // 下载中心：先显示存储信息和一键清空
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Count and total size come from the same dlVersion snapshot, so the header and
                // the list always agree.
                Text("共 ${downloadedList.size} 首 · ${Downloads.formatSize(totalSize)}",
                    modifier = Modifier.weight(1f), color = textDim, fontSize = 12.sp)
                if (downloadedList.isNotEmpty()) {
                    // The clear action appears only when there is at least one downloaded entry.
                    Text("清空", color = hot, fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable { Downloads.clearAll() }.padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
            if (downloadedList.isEmpty()) {
                EmptyHint("听过的歌会自动存一份，也能手动下载")
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    // The row content is built from the download list, the play state and
                    // onOpenPlayer, then called with the item scope for each index. The key lambda
                    // casts each element to Downloads.Entry and returns its songId.
                    val row = DownloadItemContent(downloadedList, state, downloadedList, onOpenPlayer)
                    items(downloadedList.size, DownloadItemKey({ _, e -> (e as Downloads.Entry).songId }, downloadedList),
                        DownloadItemContentType(downloadedList)) { row(this, it) }
                }
            }
        } else if (tab == 3 && playlists.isNotEmpty()) {
            // 歌单视图：分区列出
            Column(modifier = Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
                // Reached only on tab 3 with at least one playlist. Each entry splits into a name
                // and its songs; tapping plays from the first song, and an empty playlist ignores
                // the tap.
                playlists.forEach { (name, songs) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(surface1).clickable { if (songs.isNotEmpty()) { PlayerHolder.play(songs, 0); onOpenPlayer() } }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(name, modifier = Modifier.weight(1f), color = textMain, fontSize = 14.sp)
                        Text("${songs.size} 首", color = textDim, fontSize = 12.sp)
                        // Re-reading Store.playlists() into the state updates this list and the
                        // card count. If the last playlist is deleted, the next recomposition
                        // shows the empty hint instead.
                        IconButton(onClick = { Store.deletePlaylist(name); playlists = Store.playlists() }) {
                            Icon(Icons.Filled.Delete, "删除歌单", tint = textDim, modifier = Modifier.size(19.dp))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        } else if (source.isEmpty()) {
            // Reached for tab 0 or 1 when its list is empty, and for tab 3 when there are no
            // playlists, which takes the else text.
            EmptyHint(
                when (tab) {
                    0 -> "还没有收藏，播放页点个心"
                    1 -> "还没听过歌"
                    else -> "还没有歌单"
                }
            )
        } else {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                items(source.size) { idx ->
                    val song = source[idx]
                    // A row is highlighted when its id matches the playing song. Tapping queues
                    // the whole visible list at idx, so tapping the third favorite plays source
                    // starting at index 2.
                    SongRow(song, state.song?.id == song.id, { PlayerHolder.play(source, idx); onOpenPlayer() })
                }
            }
        }
    }

        if (showThemeDialog) {
            // The dialog closes only when onShowThemeChange(false) is called; picking a theme
            // leaves it open.
            ThemeDialog(currentTheme, onThemeChange, onDismiss = { onShowThemeChange(false) })
        }
    }
}

// 配色选择器：每个配色画一条 背景→面板→强调色 的渐变色带
@Composable
private fun ThemeDialog(current: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    // A tap outside and the close button both call onDismiss. onSelect fires on every card tap
    // without closing, so the choice can change several times in one session.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("关闭") } },
        title = { Text("选配色") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("点一下立刻生效，不用重启", color = textDim, fontSize = 11.sp)
                Spacer(Modifier.height(10.dp))
                // 每行 3 个
                Themes.all.chunked(3).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { t ->
                            ThemeCard(t, t.id == current, Modifier.weight(1f)) { onSelect(t.id) }
                        }
                        // Pads a short last row with weighted spacers so its cards keep a third of
                        // the width. With 7 themes the rows hold 3, 3 and 1, and the last row gets
                        // 2 spacers.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                    Spacer(Modifier.height(7.dp))
                }
            }
        },
        containerColor = surface2
    )
}

/**
 * Draws a preview card in the theme's own colors rather than the active palette, so each option
 * shows how it will look. Only the name label uses the current accent and dim colors.
 */
@Composable
private fun ThemeCard(
    t: AppThemeData,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(t.colors.surface1)
            .clickable { onClick() }
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 渐变色带：背景 / 面板 / 强调色
        Box(
            modifier = Modifier.fillMaxWidth().height(38.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(t.colors.bg, t.colors.surface2, t.colors.accent)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // The check mark uses the previewed theme's own text color, so it matches the strip it
            // sits on.
            if (selected) Icon(Icons.Filled.Check, null, tint = t.colors.textMain, modifier = Modifier.size(17.dp))
        }
        Spacer(Modifier.height(5.dp))
        Text(
            t.name,
            color = if (selected) accent else textDim,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

// 下载中心的一行：歌名 · 歌手 · 占用大小 · 删除
@Composable
internal fun DownloadRow(entry: Downloads.Entry, isCurrent: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    // Tapping the row and tapping the delete button run separate callbacks; the row itself never
    // changes Downloads.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoverImage(entry.cover, 52.dp, corner = 10.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The title of the playing entry is drawn in the accent color and bold, the same
            // marking SongRow gets through its flag.
            Text(
                entry.name,
                color = if (isCurrent) accent else textMain,
                fontSize = 15.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(3.dp))
            // The second line shows the artist and this entry's own size, formatted by the same
            // Downloads.formatSize as the header total.
            Text(
                "${entry.artist} · ${Downloads.formatSize(entry.size)}",
                color = textDim,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The delete icon has no content description, unlike the playlist delete button.
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, null, tint = textDim, modifier = Modifier.size(19.dp)) }
    }
}

/**
 * A stat card that also works as a tab button.
 */
@Composable
private fun StatCard(
    icon: ImageVector,
    value: String,
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // When selected, the background becomes the accent at 12% alpha, and the icon and number turn
    // accent. The label stays dim in both states.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) accent.copy(alpha = 0.12f) else surface1)
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, tint = if (selected) accent else textDim, modifier = Modifier.size(19.dp))
        Spacer(Modifier.height(5.dp))
        Text(value, color = if (selected) accent else textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = textDim, fontSize = 10.sp)
    }
}
