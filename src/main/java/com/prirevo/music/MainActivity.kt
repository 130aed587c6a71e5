/*
 * Starts the app. onCreate sets up storage, downloads and sources, connects the player, draws the
 * Compose UI edge to edge, and then picks a source in the background. Store.init comes first
 * because the lines after it read Store.sourcePlatform and Store.extraSources.
 */
package com.prirevo.music

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.prirevo.music.data.Downloads
import com.prirevo.music.data.MusicApi
import com.prirevo.music.data.SourceManager
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlayerHolder
import com.prirevo.music.ui.PrireVoApp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 初始化数据层
        Store.init(this)
        Downloads.init(this)
        val primary = Store.sourcePlatform
        SourceManager.init(primary, Store.extraSources())
        PlayerHolder.connect(this)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent { PrireVoApp() }

        // 启动后后台自动选源，失败忽略
        lifecycleScope.launch {
            // Any exception from the source pick is discarded, so startup carries on.
            runCatching { MusicApi.autoSelectSource() }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs right after onCreate, so connect is called twice on a first launch.
        PlayerHolder.connect(this)
    }
}
