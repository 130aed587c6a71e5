/*
 * Renders one row of the lazy lyric list. The line at index i is styled as active only when i
 * equals cur, and tapping the row passes that line's timeMs to onSeek. A translation is drawn
 * under the lyric only when it has visible text.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirevo.music.data.LrcLine

/** 歌词列表中的一行：当前行放大加粗并高亮，有翻译时在下方显示翻译。 */
@Composable
fun LazyItemScope.LyricItem(lines: List<LrcLine>, cur: Int, onSeek: (Long) -> Unit, i: Int) {
    // Throws if i is outside the indices of lines.
    val line = lines[i]
    // A cur that matches no valid index, such as -1, leaves every row unhighlighted.
    val active = i == cur
    // 点击歌词行跳转到该行的时间点
    val onLyricClick = remember(onSeek, line) { { onSeek(line.timeMs) } }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onLyricClick)
            .padding(vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The active row is 16sp bold in accent; other rows are 13sp normal in textDim with alpha
        // set to 0.75.
        Text(line.text,
            color = if (active) accent else textDim.copy(alpha = 0.75f),
            fontSize = if (active) 16.sp else 13.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center)
        // isNotBlank skips empty or whitespace-only translations, so those rows get no spacer and
        // no second Text.
        if (line.trans.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(line.trans,
                color = if (active) textMain.copy(alpha = 0.8f) else textDim.copy(alpha = 0.45f),
                fontSize = if (active) 12.sp else 11.sp,
                textAlign = TextAlign.Center)
        }
    }
}
