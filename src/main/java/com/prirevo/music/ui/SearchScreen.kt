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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirevo.music.data.MusicApi
import com.prirevo.music.data.Song
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlayState
import kotlinx.coroutines.launch

/** 搜索页；带关键词打开（分类结果）时立即搜索。 */
@Composable
fun SearchScreen(state: PlayState, keyword: String, onOpenPlayer: () -> Unit) {
    var text by remember(keyword) { mutableStateOf(keyword) }
    var results by remember(keyword) { mutableStateOf<List<Song>>(emptyList()) }
    var loading by remember(keyword) { mutableStateOf(false) }
    var searched by remember(keyword) { mutableStateOf(false) }
    var history by remember { mutableStateOf(Store.searchHistory()) }
    val scope = rememberCoroutineScope()

    fun search(kw: String) {
        val k = kw.trim()
        if (k.isBlank()) return
        Store.pushSearch(k); history = Store.searchHistory()
        text = k; loading = true
        scope.launch {
            results = runCatching { MusicApi.search(k) }.getOrDefault(emptyList())
            loading = false; searched = true
        }
    }
    LaunchedEffect(keyword) { if (keyword.isNotBlank()) search(keyword) }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            TextField(
                value = text, onValueChange = { text = it },
                placeholder = { Text("搜索歌曲、歌手", color = textDim, fontSize = 14.sp) },
                singleLine = true, modifier = Modifier.weight(1f).height(52.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search(text) }),
                shape = RoundedCornerShape(12.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = textMain, unfocusedTextColor = textMain,
                    focusedContainerColor = surface1, unfocusedContainerColor = surface1, cursorColor = accent,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
                )
            )
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)).background(accent).clickable { search(text) },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Filled.Search, "搜索", tint = onAccent) }
        }
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
            results.isNotEmpty() -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                val row = SongItemContent(results, state, results, onOpenPlayer)
                items(results.size, SongItemKey({ i, s -> "$i:" + (s as Song).id }, results), SongItemContentType(results)) { row(this, it) }
            }
            searched -> EmptyHint("没有找到相关歌曲，换个关键词试试")
            history.isNotEmpty() -> {
                SectionTitle("搜索历史", "清空") { Store.clearSearchHistory(); history = emptyList() }
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    history.forEach { h ->
                        Text(h, color = textMain, fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(surface1)
                                .clickable { search(h) }.padding(horizontal = 12.dp, vertical = 7.dp))
                    }
                }
            }
            else -> EmptyHint("输入歌名或歌手开始搜索")
        }
    }
}
