package com.prirevo.music.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// Lower-case colour accessors used by the screens; a file of their own, as their JVM getters
// would clash with the capitalised ones in Theme.kt.

val accent: Color    @Composable get() = Accent
val onAccent: Color  @Composable get() = OnAccent
val hot: Color       @Composable get() = Hot
val bg: Color        @Composable get() = Bg
val surface1: Color  @Composable get() = Surface1
val surface2: Color  @Composable get() = Surface2
val textMain: Color  @Composable get() = TextMain
val textDim: Color   @Composable get() = TextDim

/** The palette PrireVoTheme shows; plain snapshot state, so draw lambdas can read it too. */
var palette: AppColors by mutableStateOf(Themes.all[0].colors)
    internal set
