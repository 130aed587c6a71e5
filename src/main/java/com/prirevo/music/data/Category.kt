/*
 * Browse entry holding a shown label, a search keyword and an emoji.
 */
package com.prirevo.music.data

data class Category(
    val label: String,
    val keyword: String,   // 搜索接口用的关键词
    val emoji: String,
)
