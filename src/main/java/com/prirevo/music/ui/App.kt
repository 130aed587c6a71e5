/*
 * Builds the app's root UI: a themed navigator whose current screen and back stack live in a
 * NavState. Full-screen pages are drawn alone, and every other screen is drawn as a tab page above
 * a mini player and a bottom bar. PrireVoApp holds the theme id and saves changes to Store.
 * AppRoot reads player state from PlayerHolder and sends each callback to go or back, which push
 * and pop the stack. Store.carMode is set whenever the car screen is opened and cleared by that
 * screen's exit callback.
 */
package com.prirevo.music.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlayerHolder

/** 应用入口：主题容器 + 普通导航 + 全屏覆盖页（播放页/车载页/睡眠定时）。 */
@Composable
fun PrireVoApp() {
    // The theme id is read from Store once. The lambda passed below updates the local state, which
    // re-themes the app, and saves the new value to Store.
    var themeId by remember { mutableStateOf(Store.themeId) }
    val nav = remember { NavState() }
    PrireVoTheme(themeId = themeId) {
        AppRoot(nav, themeId) { id -> themeId = id; Store.themeId = id }
    }
}

@Composable
private fun AppRoot(s: NavState, themeId: Int, onThemeChange: (Int) -> Unit) {
    // 入栈当前页并跳转
    fun go(target: Screen) {
        // Pushes the current screen before switching. For example, going Home→Search→Player leaves
        // the stack as [Home, Search] with Player showing.
        s.stack = s.stack + s.screen
        s.screen = target
    }

    // 出栈返回上一页，栈空时回到首页
    fun back() {
        // With an empty stack this falls back to Home, and dropLast on an empty list stays empty,
        // so back never fails.
        s.screen = s.stack.lastOrNull() ?: Screen.Home
        s.stack = s.stack.dropLast(1)
    }

    val playerState by PlayerHolder.state.collectAsState()

    // Back is only intercepted away from Home, so on Home the system back press passes through to
    // the activity.
    BackHandler(enabled = s.screen != Screen.Home) { back() }

    // 全屏覆盖页
    when (s.screen) {
        Screen.Player -> {
            // Switching from Player to Car replaces the screen without pushing. With stack [Home],
            // going Player→Car keeps [Home], so back from Car lands on Home, not Player.
            PlayerScreen(playerState, { back() }, {
                Store.carMode = true
                s.screen = Screen.Car
            })
            // Returning here skips the column below, so full-screen pages cover both the mini
            // player and the bottom bar.
            return
        }
        Screen.Car -> {
            CarModeScreen(playerState) { Store.carMode = false; back() }
            return
        }
        Screen.Sleep -> { SleepScreen(playerState, { back() }); return }
        Screen.Source -> { SourceScreen({ back() }); return }
        Screen.AllCategories -> {
            // AllCategories is pushed before opening the results, so back from the results returns
            // to the category list.
            CategoryScreen({ back() }) { kw -> go(Screen.Results(kw)) }
            return
        }
        else -> {}
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Binding the screen to sc lets the Results branch smart-cast and read its keyword.
            when (val sc = s.screen) {
                Screen.Home -> HomeScreen(
                    state = playerState,
                    onSearchClick = { go(Screen.Search) },
                    onCategory = { kw -> go(Screen.Results(kw)) },
                    onAll = { go(Screen.AllCategories) },
                    onPlayer = { go(Screen.Player) },
                    onCar = { Store.carMode = true; go(Screen.Car) },
                    onSleep = { go(Screen.Sleep) },
                )
                // The Search tab and keyword results share one screen; the tab passes an empty
                // keyword.
                Screen.Search -> SearchScreen(playerState, "") { go(Screen.Player) }
                is Screen.Results -> SearchScreen(playerState, sc.keyword) { go(Screen.Player) }
                Screen.Library -> LibraryScreen(
                    state = playerState,
                    currentTheme = themeId,
                    onThemeChange = onThemeChange,
                    showThemeDialog = s.showTheme,
                    onShowThemeChange = { s.showTheme = it },
                    onOpenPlayer = { go(Screen.Player) },
                    onOpenSource = { go(Screen.Source) },
                )
                else -> {}
            }
        }
        // 迷你播放器
        MiniPlayer(
            song = playerState.song,
            isPlaying = playerState.isPlaying,
            progress = if (playerState.durationMs > 0) playerState.positionMs.toFloat() / playerState.durationMs else 0f,
            buffering = playerState.buffering,
            onOpen = { go(Screen.Player) },
            onToggle = { PlayerHolder.toggle() },
            onNext = { PlayerHolder.next() },
        )
        // Switching tabs clears the stack, so back from any tab other than Home goes straight to
        // Home.
        BottomBar(s.screen, onNavigate = { s.screen = it; s.stack = emptyList() },
            onCarClick = { Store.carMode = true; go(Screen.Car) })
    }
}

/** 底部导航栏：首页 / 搜索 / 我的 / 车载。 */
@Composable
private fun BottomBar(current: Screen, onNavigate: (Screen) -> Unit, onCarClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(surface1).navigationBarsPadding().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically,
    ) {
        BottomItem("首页", Icons.Filled.Home, current == Screen.Home) { onNavigate(Screen.Home) }
        BottomItem("搜索", Icons.Filled.Search, current == Screen.Search) { onNavigate(Screen.Search) }
        BottomItem("我的", Icons.Filled.Favorite, current == Screen.Library) { onNavigate(Screen.Library) }
        // The car item is never highlighted because the car page renders full-screen without this
        // bar.
        BottomItem("车载", Icons.Filled.DirectionsCar, false, onCarClick)
    }
}

@Composable
private fun BottomItem(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label doubles as the icon's content description, and selection only changes the tint
        // colour.
        Icon(icon, label, Modifier.size(23.dp), tint = if (selected) accent else textDim)
        Spacer(Modifier.height(2.dp))
        Text(label, fontSize = 10.sp, color = if (selected) accent else textDim)
    }
}
