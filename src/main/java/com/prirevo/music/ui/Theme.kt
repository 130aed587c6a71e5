/*
 * Applies a selected colour theme to everything composed inside it. The palette from Themes.byId
 * is published three ways: to a composition local for the colour getters, to a Material 3 colour
 * scheme with fixed typography, and to the window's status and navigation bar icon style. It also
 * draws a gradient backdrop with two soft glows behind the content.
 */
package com.prirevo.music.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

// ── 颜色访问：从当前主题取 ──
private val LocalColors = staticCompositionLocalOf { Themes.all[0].colors }

/**
 * Only these seven text styles are overridden; any other Material style keeps the library default.
 */
private val AppTypography = Typography(
    headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold),
    headlineMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
    bodyMedium = TextStyle(fontSize = 14.sp),
    bodySmall = TextStyle(fontSize = 12.sp),
    labelSmall = TextStyle(fontSize = 11.sp)
)

/**
 * These getters read the nearest provided palette, so they only work inside composition. Outside
 * PrireVoTheme they return the first theme's colours.
 */
val Accent: Color    @Composable get() = LocalColors.current.accent
val OnAccent: Color  @Composable get() = LocalColors.current.onAccent
val AccentDim: Color @Composable get() = LocalColors.current.accentDim
val Hot: Color       @Composable get() = LocalColors.current.hot
val Bg: Color        @Composable get() = LocalColors.current.bg
val Surface1: Color  @Composable get() = LocalColors.current.surface1
val Surface2: Color  @Composable get() = LocalColors.current.surface2
val TextMain: Color  @Composable get() = LocalColors.current.textMain
val TextDim: Color   @Composable get() = LocalColors.current.textDim
/**
 * Divider reuses surface2, the same colour the scheme uses for outline, so the two stay matched.
 */
val Divider: Color   @Composable get() = LocalColors.current.surface2

@Composable
fun PrireVoTheme(themeId: Int, content: @Composable () -> Unit) {
    val colors = Themes.byId(themeId).colors
    // SideEffect runs only after a composition is committed, so palette is updated to the applied
    // colours once per successful recomposition, never mid-composition.
    SideEffect { palette = colors }

    // 让系统状态栏颜色跟着主题走（亮色主题用深色图标）
    val view = LocalView.current
    // In an editor preview there is no real window, so the bar styling is skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // If the view's context is not an Activity, the cast yields null and the bars are left
            // unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val insets = WindowCompat.getInsetsController(window, view)
            insets.isAppearanceLightStatusBars = colors.isLight
            insets.isAppearanceLightNavigationBars = colors.isLight
        }
    }

    // For example, a light palette selects lightColorScheme and also turns the bar icons dark
    // above.
    val scheme = if (colors.isLight) {
        lightColorScheme(
            primary = colors.accent, onPrimary = colors.onAccent,
            secondary = colors.hot, onSecondary = colors.onAccent,
            background = colors.bg, onBackground = colors.textMain,
            surface = colors.surface1, onSurface = colors.textMain,
            surfaceVariant = colors.surface2, onSurfaceVariant = colors.textDim,
            outline = colors.surface2
        )
    } else {
        // Unlike the light branch, text on secondary uses the background colour rather than
        // onAccent.
        darkColorScheme(
            primary = colors.accent, onPrimary = colors.onAccent,
            secondary = colors.hot, onSecondary = colors.bg,
            background = colors.bg, onBackground = colors.textMain,
            surface = colors.surface1, onSurface = colors.textMain,
            surfaceVariant = colors.surface2, onSurfaceVariant = colors.textDim,
            outline = colors.surface2
        )
    }

    // LocalColors is a static local, so switching theme recomposes the whole subtree rather than
    // tracking individual readers.
    CompositionLocalProvider(LocalColors provides colors) {
        MaterialTheme(colorScheme = scheme, typography = AppTypography) {
            // Three evenly spaced stops mean bgTop fades into bg over the top half, and the lower
            // half is solid bg.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(colors.bgTop, colors.bg, colors.bg)))
            ) {
                // The glows are painted before content, so they sit behind it: a 13% accent wash
                // across the top 360dp, fading to transparent.
                Box(
                    Modifier.fillMaxWidth().height(360.dp)
                        .background(Brush.radialGradient(listOf(colors.accent.copy(alpha = 0.13f), colors.bg.copy(alpha = 0f)), radius = 1000f))
                )
                // A 9% hot glow sits in a 320dp square anchored at the bottom-left corner.
                Box(
                    Modifier.align(Alignment.BottomStart).size(320.dp)
                        .background(Brush.radialGradient(listOf(colors.hot.copy(alpha = 0.09f), colors.bg.copy(alpha = 0f)), radius = 700f))
                )
                content()
            }
        }
    }
}
