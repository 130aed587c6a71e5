/*
 * Shared Compose pieces for the screens: a time formatter, a cover with placeholder, headings and
 * hints, the home search bar, mode cards and the category grid, the song row and the mini player.
 * They read colours through the lower-case palette accessors and hold no state of their own beyond
 * the favourite heart in SongRow. Actions are passed in as callbacks, except in the three-argument
 * SongRow, which reads and writes Store directly.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.prirevo.music.data.Categories
import com.prirevo.music.data.Song
import com.prirevo.music.data.Store

/** 毫秒 → m:ss，如 83000 → "1:23"；负数按 0 显示 */
fun fmt(ms: Long): String {
    // Whole seconds by integer division; minutes never roll into hours, so 3725000 ms gives 3725 s
    // and "62:05".
    val s = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/** 网络封面；地址为空时画一个带音符的占位块 */
@Composable
fun CoverImage(url: String, size: Dp, modifier: Modifier = Modifier, corner: Dp = 12.dp) {
    // One modifier chain serves both branches, so the placeholder and the loaded picture share
    // size, corner and backdrop.
    val m = modifier.size(size).clip(RoundedCornerShape(corner)).background(surface2)
    if (url.isBlank()) {
        Box(m, contentAlignment = Alignment.Center) {
            // The note is 45% of the box, e.g. about 23 dp in a 52 dp cover.
            Icon(Icons.Filled.MusicNote, null, tint = textDim, modifier = Modifier.size(size * 0.45f))
        }
    } else {
        // Crop fills the whole box and cuts off whatever does not fit its shape.
        AsyncImage(model = url, contentDescription = null, modifier = m, contentScale = ContentScale.Crop)
    }
}

@Composable
fun EmptyHint(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 60.dp, horizontal = 24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = textDim, fontSize = 13.sp)
    }
}

@Composable
fun SectionTitle(title: String, action: String = "", onAction: () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title takes all leftover width, pushing the action text to the right edge.
        Text(title, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // With the default empty action nothing clickable is drawn, so the default onAction is
        // never invoked.
        if (action.isNotEmpty()) {
            Text(action, color = textDim, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onAction() }.padding(horizontal = 6.dp, vertical = 3.dp))
        }
    }
}

@Composable
fun SearchEntry(onClick: () -> Unit) {
    // The outer padding is the margin and the inner padding the text inset; clip sits before
    // clickable so the ripple keeps the rounded corners.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).clip(RoundedCornerShape(14.dp))
            .background(surface1).clickable { onClick() }.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Search, null, tint = textDim, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("搜索歌曲、歌手", color = textDim, fontSize = 14.sp)
    }
}

@Composable
fun ModeCard(title: String, subtitle: String, icon: ImageVector, colors: List<Color>, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The gradient runs through the given colours from the top-left to the bottom-right corner;
    // the caller's modifier sets the card's width.
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(Brush.linearGradient(colors)).clickable { onClick() }.padding(14.dp)
    ) {
        Icon(icon, null, tint = Color.White, modifier = Modifier.size(24.dp))
        Spacer(Modifier.height(10.dp))
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
    }
}

/** 首页分类网格：前 11 个分类 + 「更多」，每行 4 个 */
@Composable
fun CategoryGrid(onOpenCategory: (String) -> Unit, onOpenAllCategories: () -> Unit) {
    // The 更多 tile is always appended last and opens the full category list instead of a search.
    val tiles = Categories.homePreview.map { Triple(it.emoji, it.label) { onOpenCategory(it.keyword) } } +
        Triple("\u2795", "更多", onOpenAllCategories)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows of four; e.g. ten tiles give rows of 4, 4 and 2.
        tiles.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (emoji, label, onClick) ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(surface1).clickable { onClick() }
                            .padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(emoji, fontSize = 20.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(label, color = textMain, fontSize = 11.sp, maxLines = 1)
                    }
                }
                // Spacers fill the empty slots of a short last row so its tiles keep the width of
                // a full row; a row of two tiles gets two spacers.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 歌曲行：封面 · 歌名 · 歌手 · 收藏心 */
@Composable
fun SongRow(song: Song, isCurrent: Boolean, isFav: Boolean, onClick: () -> Unit, onToggleFavorite: () -> Any?) {
    // The heart flips at once; Store is written through onToggleFavorite.
    var fav by remember(song.id, isFav) { mutableStateOf(isFav) }
    // Because remember is also keyed on isFav, a new value from the caller replaces any local
    // flip.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoverImage(song.cover, 52.dp, corner = 10.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(song.name, color = if (isCurrent) accent else textMain, fontSize = 15.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text(song.subtitle, color = textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // onToggleFavorite's result is ignored; the Any? return type lets callers pass a call that
        // returns a value, as the overload below does.
        IconButton(onClick = { fav = !fav; onToggleFavorite() }) {
            Icon(if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (fav) "取消收藏" else "收藏",
                tint = if (fav) hot else textDim, modifier = Modifier.size(20.dp))
        }
    }
}

/** 我的页的三参调用：收藏状态取自 Store */
@Composable
fun SongRow(song: Song, isCurrent: Boolean, onClick: () -> Unit) =
    SongRow(song, isCurrent, Store.isFavorite(song.id), onClick) { Store.toggleFavorite(song) }

@Composable
fun MiniPlayer(
    song: Song?,
    isPlaying: Boolean,
    progress: Float,
    buffering: Boolean,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit,
) {
    // With no song the whole bar, progress line included, is left out.
    song ?: return
    Column(Modifier.fillMaxWidth().background(surface1)) {
        // Progress is clamped to 0..1, so a value past the end still draws a full bar and a
        // negative one an empty bar.
        LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().height(2.dp),
            color = accent, trackColor = surface2)
        // The whole row opens the player; the buttons inside handle their own taps.
        Row(
            Modifier.fillMaxWidth().clickable { onOpen() }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CoverImage(song.cover, 42.dp, corner = 8.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(song.name, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only the artist is shown here, not the subtitle used in SongRow.
                Text(song.artist, color = textDim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The spinner appears beside the play button while buffering, without replacing it.
            if (buffering) CircularProgressIndicator(Modifier.size(18.dp), color = accent, strokeWidth = 2.dp)
            IconButton(onClick = onToggle) {
                Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (isPlaying) "暂停" else "播放", tint = textMain)
            }
            IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, "下一首", tint = textMain) }
        }
    }
}
