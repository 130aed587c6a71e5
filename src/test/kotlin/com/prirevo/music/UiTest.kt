/*
 * Drives MainActivity end to end with Compose finders and clicks, checking both what the screen
 * shows and the state left in PlayerHolder, Store, Downloads and SourceManager. Before each test,
 * setUp starts a StubMusicServer, resets the singletons, registers the server as sources, binds
 * the playback service, launches the activity and waits until the player reports connected.
 * tearDown closes these in reverse order. Every check goes through until, which polls with a
 * 20_000 budget and idles Compose before each poll, so assertions wait for asynchronous loading
 * instead of failing on the first frame.
 */
package com.prirevo.music

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.prirevo.music.data.Downloads
import com.prirevo.music.data.MusicApi
import com.prirevo.music.data.Song
import com.prirevo.music.data.SourceManager
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlaybackService
import com.prirevo.music.player.PlayerHolder
import com.prirevo.music.ui.Themes
import com.prirevo.music.ui.palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.StubMusicServer

/** The app as MainActivity shows it, against the stand-in server added as custom sources. */
@RunWith(RobolectricTestRunner::class)
class UiTest {
    // effects run on the main thread, as on a device (the rule's own dispatcher would resume them off it)
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private lateinit var server: StubMusicServer
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Filled by Host.pauseOnPlay; the tests look up playback by song id, as in "netease:1004" in
     * started.
     */
    private lateinit var started: List<String>
    /**
     * A getter, so each lambda polled by until reads the latest player state rather than a value
     * captured when the lambda was built.
     */
    private val state get() = PlayerHolder.state.value

    @Before
    fun setUp() {
        server = StubMusicServer().start()
        // The reset comes before the sources are added and before launch, so state left by an
        // earlier test's server, on a different ephemeral port, does not carry over.
        Host.resetSingletons()
        Host.addStubSources(server)
        service = Host.bindPlaybackService()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // setUp fails here if the player never connects within idleUntil's default budget.
        assertTrue(Host.idleUntil { state.connected })
        started = Host.pauseOnPlay(service)
    }

    /**
     * The activity closes first and the server last, so nothing in the app is still talking to a
     * server that has already shut down.
     */
    @After
    fun tearDown() { scenario.close(); service.destroy(); server.close() }

    /**
     * The what argument becomes the failure message; waitForIdle inside each poll lets
     * recomposition settle before cond is read.
     */
    private fun until(what: String, cond: () -> Boolean) = assertTrue(what, Host.idleUntil(20_000) { compose.waitForIdle(); cond() })
    /**
     * Passes on one or more matches, so text that also appears elsewhere, for example in the mini
     * player, does not break it.
     */
    private fun shows(text: String) = until(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText needs exactly one match; where a text appears twice, the tests use
     * onAllNodesWithText with onLast instead.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * Assumes a single editable field on the screen; performImeAction submits the search the way
     * the keyboard's action key would.
     */
    private fun search(keyword: String) {
        click("搜索")
        compose.onNode(hasSetTextAction()).performTextInput(keyword)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    @Test
    fun homeShowsCategoriesAndOpensResults() {
        listOf("搜索歌曲、歌手", "车载模式", "助眠模式", "全部分类", "粤语DJ", "助眠").forEach { shows(it) }
        click("DJ舞曲")
        shows("夜色舞曲")
        // Tapping a category runs a search for its name, which becomes the newest history entry.
        assertEquals("DJ舞曲", Store.searchHistory().first())
    }

    @Test
    fun searchPlaysTheTappedSongAndKeepsHistory() {
        search("星河")
        shows("阿岚")
        click("阿岚")
        until("playing") { "netease:1004" in started }
        shows("正在播放")
        back()
        shows("搜索历史")
        // Clearing the history leaves the empty hint as the only content.
        click("清空")
        shows("输入歌名或歌手开始搜索")
    }

    @Test
    fun playerShowsLyricsSeeksByLineAndKeepsTheOffset() {
        PlayerHolder.play(runBlocking { MusicApi.search("DJ舞曲") }, 0)
        until("playing") { started.isNotEmpty() }
        shows("夜色舞曲")
        compose.onAllNodesWithText("夜色舞曲").onLast().performClick()  // the mini player opens the player page
        shows("灯光亮起来")
        click("不停歇")
        // Tapping a lyric line seeks to that line's timestamp, here 6_000 ms.
        until("seek to the line") { state.positionMs == 6_000L }
        click("歌词+0.5s")
        // The offset is stored per song: after +0.5s, lyricOffset for netease:1001 is 500.
        assertEquals(500L, Store.lyricOffset("netease:1001"))
        click("不停歇")
        // The same line now seeks to 6_000 − 500 = 5_500 ms.
        until("seek with offset") { state.positionMs == 5_500L }
        click("1.0x")
        // One tap on the 1.0x label steps the speed to 1.25.
        until("speed") { state.speed == 1.25f }
        compose.onNodeWithContentDescription("下载").performClick()
        until("downloaded") { Downloads.isDownloaded("netease:1001") }
        click("音效·关闭")
        click("电子")
        until("eq") { state.eqPreset == 3 }
        shows("存为歌单")
        click("存为歌单")
        click("保存")
        // The first saved playlist gets the default name 歌单 1 and holds just the playing song.
        assertEquals(listOf("夜色舞曲"), Store.playlists()["歌单 1"]!!.map { it.name })
    }

    @Test
    fun playerShowsAPlaybackErrorUntilItIsCleared() {
        // Id 9999 is absent from the stub catalogue, so its url lookup answers 404 and the player
        // ends with state.error set.
        PlayerHolder.play(listOf(Song("9999", "netease", "无此歌", "无名")), 0)
        shows("无此歌")
        compose.onAllNodesWithText("无此歌").onLast().performClick()
        until("error") { state.error != null }
        shows("播放出错：${state.error}")
        click("知道了")
        until("cleared") { compose.onAllNodesWithText("知道了").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun allCategoriesOpensAResultAndBackReturns() {
        // Several sections carry a 更多 link, so the first match is taken.
        compose.onAllNodesWithText("更多")[0].performClick()
        shows("咖啡厅")
        click("慢摇")
        shows("晚风慢摇")
        back()
        shows("咖啡厅")
        back()
        shows("车载模式")
    }

    @Test
    fun aFavouriteFromSearchShowsInTheLibrary() {
        search("星河")
        shows("阿岚")
        // The search for 星河 shows one result, so exactly one 收藏 button exists.
        compose.onNodeWithContentDescription("收藏").performClick()
        assertTrue(Store.isFavorite("netease:1004"))
        click("我的")
        shows("阿岚")
        click("首页")
        shows("我的收藏")
    }

    @Test
    fun libraryPlaysDownloadsAndDeletesPlaylists() {
        // single fails the test unless the search returns exactly one song.
        val song = runBlocking { MusicApi.search("晚风慢摇") }.single()
        Downloads.enqueue(song)
        until("downloaded") { Downloads.isDownloaded(song.id) }
        Store.savePlaylist("睡前", listOf(song))
        click("我的")
        click("已存")
        // 960_044 is the size of the stub's 60 s WAV: a 44-byte header plus 8000 × 60 samples × 2
        // bytes.
        shows("共 1 首 · ${Downloads.formatSize(960_044)}")
        click("晚风慢摇")
        until("playing the download") { song.id in started }
        back()
        click("已存")
        click("清空")
        shows("听过的歌会自动存一份，也能手动下载")
        click("歌单")
        shows("睡前")
        compose.onNodeWithContentDescription("删除歌单").performClick()
        shows("还没有歌单")

        // more playlists than the screen holds: the last one scrolls into view and plays
        val star = Song("1004", "netease", "星河", "阿岚")
        (1..20).forEach { Store.savePlaylist("列表 $it", listOf(if (it == 20) star else song)) }
        // Reopening the 歌单 tab makes the screen list the twenty playlists written straight into
        // Store.
        click("首页"); click("我的"); click("歌单")
        // Playlist 20 lies below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("列表 20").performScrollTo().performClick()
        until("playing the last playlist") { star.id in started }
    }

    @Test
    fun aThemePickedInTheDialogIsKept() {
        click("我的")
        // The theme button is the clickable sibling of the 我的音乐 title.
        compose.onNodeWithText("我的音乐").onSiblings().filter(hasClickAction())[0].performClick()
        click("晨光")
        until("theme") { palette == Themes.byId(3).colors }
        assertEquals(3, Store.themeId)
        // After recreate, only the themeId saved in Store can bring theme 3 back.
        scenario.recreate()
        until("theme after restart") { palette == Themes.byId(3).colors }
    }

    @Test
    fun sleepScreenStartsAndCancelsATimerAndPlaysASound() {
        click("助眠模式")
        shows("未定时")
        click("30 秒")
        click("30 分钟")
        until("timer") { state.sleep.running }
        // The 30 秒 choice is checked through Store.fadeSeconds, and the 30 分钟 choice through
        // lastSleepMinutes.
        assertEquals(30, Store.lastSleepMinutes)
        assertEquals(30, Store.fadeSeconds)
        click("取消定时")
        shows("未定时")
        click("雨声")
        until("rain") { "netease:1003" in started }
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp")  // car mode asks for landscape
    fun carModeQuickChipPlays() {
        click("车载")
        shows("选首歌开始")
        click("🔥 DJ舞曲")
        until("playing") { "netease:1001" in started }
        shows("夜色舞曲")
        back()
        shows("车载模式")
    }

    @Test
    fun aCustomSourceAddedOnTheSourcePageIsProbed() {
        click("我的")
        click("网易云")
        shows("接口通道")
        // The stub answers any path starting with /meting, so this base probes successfully while
        // still being a distinct source address.
        val base = server.metingBase.replace("/meting/", "/meting2/")
        compose.onNode(hasSetTextAction()).performTextInput(base)
        click("添加并探测")
        until("probed") { SourceManager.all().any { it.base == base && SourceManager.healthOf(it.key).ok > 0 } }
        assertTrue(Store.extraSources().any { it.first == base })
        shows("自定义")
        click("QQ音乐")
        // Picking a platform must update both the live SourceManager.platform and the persisted
        // Store.sourcePlatform.
        until("platform") { SourceManager.platform == "tencent" && Store.sourcePlatform == "tencent" }
    }
}
