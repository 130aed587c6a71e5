/*
 * Full-screen list of every category from Categories.all, laid out three per row under a back bar.
 * It keeps no state: the back arrow calls onBack, and tapping a tile hands that category's keyword
 * to onPick, leaving navigation and the search itself to the caller.
 */
package com.prirevo.music.ui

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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirevo.music.data.Categories

/** 全部分类：点一个分类用它的关键词打开搜索结果。 */
@Composable
fun CategoryScreen(onBack: () -> Unit, onPick: (String) -> Unit) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The circle clip comes before clickable so the touch ripple stays inside the 40 dp
            // round button.
            Box(Modifier.size(40.dp).clip(CircleShape).clickable { onBack() }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.ArrowBack, "返回", Modifier.size(22.dp), tint = textMain)
            }
            Text("全部分类", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // Always three columns whatever the screen width, with 16 dp padding around the grid and
        // 10 dp gaps between tiles.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Tiles are keyed by label, so labels must be unique, as a lazy grid rejects duplicate
            // keys at runtime. Each tile's clip, background and clickable come before its padding,
            // so the whole rounded tile, padding included, takes the tap.
            items(Categories.all, key = { it.label }) { c ->
                Column(
                    Modifier.clip(RoundedCornerShape(14.dp)).background(surface1).clickable { onPick(c.keyword) }
                        .padding(vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The emoji is plain text, drawn larger than the label beneath it.
                    Text(c.emoji, fontSize = 24.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(c.label, color = textMain, fontSize = 13.sp)
                }
            }
        }
    }
}
