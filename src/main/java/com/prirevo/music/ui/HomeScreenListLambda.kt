/*
 * Bundles every home-screen list input into one object that can serve as a LazyListScope content
 * lambda, and hands them all to buildHomeList together with the scope it receives.
 */
package com.prirevo.music.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.prirevo.music.data.Song
import com.prirevo.music.player.PlayState

/** LazyList 主体构建 lambda */
class HomeScreenListLambda(
    private val recent: List<Song>,
    private val favorites: List<Song>,
    private val onOpenSearch: () -> Unit,
    private val onOpenCar: () -> Unit,
    private val onOpenSleep: () -> Unit,
    private val onOpenAllCategories: () -> Unit,
    private val onOpenCategory: (String) -> Unit,
    private val onOpenPlayer: () -> Unit,
    private val state: PlayState,
) : (LazyListScope) -> Unit {
    /**
     * All values are fixed at construction, so new song lists or a new PlayState take effect only
     * through a new instance.
     */
    override fun invoke(scope: LazyListScope) {
        buildHomeList(
            recent = recent, favorites = favorites,
            onOpenSearch = onOpenSearch, onOpenCar = onOpenCar, onOpenSleep = onOpenSleep,
            onOpenAllCategories = onOpenAllCategories,
            onOpenCategory = onOpenCategory, onOpenPlayer = onOpenPlayer,
            state = state, scope = scope,
        )
    }
}
