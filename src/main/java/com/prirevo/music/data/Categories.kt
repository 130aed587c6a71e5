/*
 * Holds fixed lists of browse categories, each pairing a shown label with a search keyword and an
 * emoji icon. all is the full list and homePreview is its first 11 entries. sleepSources is a
 * separate list of sleep sounds, and HOME_CAR repeats one keyword from all.
 */
package com.prirevo.music.data

/**
 * 发现分类：展示名、搜索关键词与图标。
 */
object Categories {
    /**
     * Order matters because homePreview takes entries by position, so moving an item within the
     * first 11 changes what the home page shows. A keyword may hold several space-separated words,
     * as in "车载 嗨曲", and it is often not the same as the label.
     */
    val all = listOf(
        Category("DJ舞曲", "DJ舞曲", "\uD83C\uDFA7"),
        Category("车载嗨曲", "车载 嗨曲", "\uD83D\uDE97"),
        Category("慢摇", "慢摇", "\uD83C\uDF19"),
        Category("电子音乐", "电子音乐", "\uD83C\uDF9B"),
        Category("夜店", "夜店 舞曲", "\uD83E\uDEA9"),
        Category("粤语DJ", "粤语 DJ", "\uD83D\uDCBF"),
        Category("重低音", "重低音", "\uD83D\uDD0A"),
        Category("蹦迪", "蹦迪 舞曲", "\u2728"),
        Category("DJ串烧", "DJ 串烧", "\uD83D\uDCBD"),
        Category("土嗨神曲", "土嗨 神曲", "\uD83D\uDD7A"),
        Category("助眠", "助眠 深度睡眠", "\uD83D\uDE34"),
        Category("开车必备", "开车 必备 音乐", "\uD83D\uDEE3"),
        Category("跑步节奏", "跑步 节奏 音乐", "\uD83C\uDFC3"),
        Category("健身燃脂", "健身 燃脂 音乐", "\uD83D\uDCAA"),
        Category("咖啡厅", "咖啡厅 爵士", "\u2615"),
        Category("雨天", "下雨天 听的歌", "\uD83C\uDF27"),
        Category("深夜", "深夜 电台", "\uD83C\uDF0C"),
        Category("治愈", "治愈 纯音乐", "\uD83E\uDEE7"),
        Category("学习专注", "学习 专注 音乐", "\uD83D\uDCDA"),
        Category("粤语经典", "粤语经典 老歌", "\uD83C\uDF03"),
        Category("华语流行", "华语流行", "\uD83C\uDFB5"),
        Category("经典老歌", "经典老歌 怀旧", "\uD83D\uDCFB"),
        Category("KTV必点", "KTV 必点 合唱", "\uD83C\uDFA4"),
        Category("情歌对唱", "情歌 对唱", "\uD83D\uDC94"),
        Category("欧美流行", "欧美 流行", "\uD83C\uDF0D"),
        Category("日韩流行", "日韩 流行", "\uD83D\uDDFE"),
        Category("民谣", "民谣", "\uD83E\uDE95"),
        Category("摇滚", "摇滚", "\uD83E\uDD18"),
        Category("说唱", "中文 说唱", "\uD83C\uDF99"),
        Category("古风", "古风", "\uD83C\uDFEE"),
        Category("二次元", "二次元 ACG", "\uD83C\uDF38"),
        Category("纯音乐", "纯音乐", "\uD83C\uDFBB"),
        Category("爵士", "爵士", "\uD83C\uDFB7"),
        Category("钢琴曲", "钢琴 曲", "\uD83C\uDFB9"),
        Category("游戏原声", "游戏 原声", "\uD83C\uDFAE"),
        Category("影视原声", "影视 原声", "\uD83C\uDFAC"),
        Category("BGM", "BGM 背景音乐", "\uD83C\uDF9A"),
        Category("儿歌", "儿歌", "\uD83E\uDDF8"),
        Category("戏曲", "戏曲", "\uD83C\uDFAD"),
    )

    /** 首页展示的前 11 个分类 */
    val homePreview = all.take(11)

    /** 助眠分类 */
    val sleepSources = listOf(
        Category("雨声", "雨声 助眠 白噪音", "\uD83C\uDF27"),
        Category("海浪", "海浪 白噪音 助眠", "\uD83C\uDF0A"),
        Category("森林", "森林 鸟鸣 白噪音", "\uD83C\uDF32"),
        Category("钢琴", "钢琴 助眠 轻音乐", "\uD83C\uDFB9"),
        Category("白噪音", "白噪音 深度睡眠", "\uD83C\uDF9A"),
        Category("轻音乐", "轻音乐 助眠 放松", "\uD83C\uDF90"),
        Category("古琴", "古琴 冥想 助眠", "\uD83E\uDE95"),
        Category("篝火", "篝火 白噪音 助眠", "\uD83D\uDD25"),
    )

    /**
     * Equals the keyword of the 车载嗨曲 entry in all, not its label. The two are separate literals,
     * so editing one leaves the other unchanged.
     */
    const val HOME_CAR = "车载 嗨曲"
}
