/*
 * Builds the home tab: a title above a lazy list of the search entry, mode cards, category preview
 * and the recent and favourite songs. The song lists are read from Store during composition and
 * re-read only when the remember keys change. buildHomeList adds the rows to a LazyListScope, each
 * under a fixed or prefixed key.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirevo.music.data.Song
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlayState

/** 首页：搜索入口、模式卡、分类预览、最近播放与收藏。 */
@Composable
fun HomeScreen(
    state: PlayState,
    onSearchClick: () -> Unit,
    onCategory: (String) -> Unit,
    onAll: () -> Unit,
    onPlayer: () -> Unit,
    onCar: () -> Unit,
    onSleep: () -> Unit,
) {
    // Re-read when the current song or play/pause changes, not on every 400 ms position tick.
    val recent = remember(state.song?.id, state.isPlaying) { Store.getRecent() }
    // Same keys as recent, so a favourite added elsewhere shows up after the next song change or
    // play/pause, or when the screen is composed anew.
    val favorites = remember(state.song?.id, state.isPlaying) { Store.getFavorites() }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text("PrireVo", color = textMain, fontSize = 25.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 6.dp))
        LazyColumn(
            contentPadding = PaddingValues(bottom = 24.dp),
            content = HomeScreenListLambda(recent, favorites, onSearchClick, onCar, onSleep, onAll, onCategory, onPlayer, state)
        )
    }
}

/** Rows of the home list; the song sections show their first HOME_ROWS songs and play the whole list. */
fun buildHomeList(
    recent: List<Song>,
    favorites: List<Song>,
    onOpenSearch: () -> Unit,
    onOpenCar: () -> Unit,
    onOpenSleep: () -> Unit,
    onOpenAllCategories: () -> Unit,
    onOpenCategory: (String) -> Unit,
    onOpenPlayer: () -> Unit,
    state: PlayState,
    scope: LazyListScope,
) = with(scope) {
    // Fixed string keys let the list keep each row's state when the song sections appear or
    // vanish.
    item(key = "search") { with(SearchEntryItem(onOpenSearch)) { Content() } }
    item(key = "modes") { with(ModeCardsItem(onOpenCar, onOpenSleep)) { Content() } }
    item(key = "categories_title") { with(AllCategoriesTitleItem(onOpenAllCategories)) { Content() } }
    item(key = "categories") { with(CategoryGridItem(onOpenCategory, onOpenAllCategories)) { Content() } }
    // An empty section drops its title as well as its rows.
    if (recent.isNotEmpty()) {
        // With 12 recent songs, 5 rows are shown.
        val shown = recent.take(HOME_ROWS)
        item(key = "recent_title") { with(RecentTitleItem(onOpenPlayer)) { Content() } }
        val row = RecentSongItem(shown, state, recent, onOpenPlayer)
        // Keys are prefixed "recent:" and "fav:" so a song in both sections still has unique keys,
        // which a lazy list requires.
        items(shown.size, RecentSongKey({ _, s -> "recent:" + s.id }, shown), RecentSongContentType(shown)) { row(this, it) }
    }
    if (favorites.isNotEmpty()) {
        val shown = favorites.take(HOME_ROWS)
        item(key = "favorites_title") { with(FavoritesTitleItem(onOpenPlayer)) { Content() } }
        val row = FavoriteSongItem(shown, state, favorites, onOpenPlayer)
        items(shown.size, ItemKeyLambda({ _, s -> "fav:" + s.id }, shown), ItemTypeLambda(shown)) { row(this, it) }
    }
}

/**
 * Row cap for each song section on the home screen.
 */
private const val HOME_ROWS = 5
