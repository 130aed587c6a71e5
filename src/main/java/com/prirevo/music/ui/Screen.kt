/*
 * Holds the app's page routes, all singletons except Results.
 */
package com.prirevo.music.ui

/** 应用内的页面路由。 */
sealed interface Screen {
    data object Home : Screen
    data object AllCategories : Screen
    data object Library : Screen
    data object Player : Screen
    data object Source : Screen
    /**
     * Two Results are equal only when their keyword strings match.
     */
    data class Results(val keyword: String) : Screen
    data object Search : Screen
    data object Sleep : Screen
    data object Car : Screen
}
