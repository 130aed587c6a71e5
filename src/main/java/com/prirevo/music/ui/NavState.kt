/*
 * Keeps screen, stack and showTheme in Compose state, so any composable reading them recomposes
 * when they change.
 */
package com.prirevo.music.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class NavState {
    var screen: Screen by mutableStateOf(Screen.Home)
    var stack: List<Screen> by mutableStateOf(emptyList())
    var showTheme: Boolean by mutableStateOf(false)
}
