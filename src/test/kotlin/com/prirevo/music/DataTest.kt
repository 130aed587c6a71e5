package com.prirevo.music

import android.net.Uri
import com.prirevo.music.data.Downloads
import com.prirevo.music.data.Lrc
import com.prirevo.music.data.MusicApi
import com.prirevo.music.data.Song
import com.prirevo.music.data.SourceManager
import com.prirevo.music.data.Store
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubMusicServer

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private lateinit var server: StubMusicServer

    /** What MainActivity does at start, with the stand-in server added as custom sources. */
    private fun startApp() {
        Host.resetSingletons()
        Host.addStubSources(server)
        SourceManager.init(Store.sourcePlatform, Store.extraSources())
    }

    @Before fun setUp() { server = StubMusicServer().start(); startApp() }
    @After fun tearDown() = server.close()

    @Test
    fun searchAnswersFromBothShapesAndFallsBackToNetease() {
        val dj = runBlocking { MusicApi.search("DJ舞曲") }
        assertEquals(listOf("netease:1001"), dj.map { it.id })
        val stubs = SourceManager.ordered("netease").filter { it.base.startsWith("http") }
        assertEquals(setOf("meting", "gdstudio"), stubs.map { it.kind }.toSet())
        for (s in stubs) {
            val song = s.search("dj舞曲", "netease", 1, 10)!!.single()
            assertEquals("夜色舞曲" to "DJ小北", song.name to song.artist)
            assertTrue(song.cover.endsWith("/cover/netease/1001.png"))
            assertTrue(s.search("没有这首歌", "netease", 1, 10)!!.isEmpty())
        }
        // the chosen platform finds nothing: netease answers
        SourceManager.platform = "kugou"
        assertEquals(listOf("netease:1004"), runBlocking { MusicApi.search("星河") }.map { it.id })
        assertEquals(listOf("kugou:k02"), runBlocking { MusicApi.search("酷狗独家") }.map { it.id })
        assertTrue(runBlocking { MusicApi.search("  ") }.isEmpty())
        assertTrue(runBlocking { MusicApi.search("没有这首歌") }.isEmpty())

        // a source that answers after 5 s does not hold back the first hit
        MockWebServer().use { slow ->
            slow.enqueue(MockResponse().setBody("[]").setHeadersDelay(5, TimeUnit.SECONDS))
            SourceManager.reload("netease", listOf(server.metingBase to "fast", slow.url("/meting/").toString() to "slow"))
            val t = System.currentTimeMillis()
            assertEquals(listOf("netease:1001"), runBlocking { MusicApi.search("DJ舞曲") }.map { it.id })
            assertTrue(System.currentTimeMillis() - t < 4000)
        }
    }

    @Test
    fun lyricIsFetchedAndParsedWithTranslation() {
        SourceManager.reload("netease", listOf(server.apiBase to "api"))
        val lines = runBlocking { MusicApi.lyric(Song("1001", "netease", "夜色舞曲", "DJ小北")) }
        assertEquals(listOf(0L, 2000L, 4500L, 6000L, 8500L), lines.map { it.timeMs })
        assertEquals("灯光亮起来" to "The lights come on", lines[1].text to lines[1].trans)
        assertEquals("跟着节奏摇摆" to "", lines[4].text to lines[4].trans)
        // a kugou song without lyrics takes netease's by name
        val k = runBlocking { MusicApi.lyric(Song("k01", "kugou", "夜色舞曲", "DJ小北")) }
        assertEquals("夜色舞曲", k.first().text)
    }

    @Test
    fun lrcParseRules() {
        val lines = Lrc.parse("[ar:someone]\n[01:02]b\n\n[00:01.5]a\n[00:03.250][00:00.10]c\n[00:09.00]   \nplain", "[01:02.00]B")
        assertEquals(listOf(100L to "c", 1500L to "a", 3250L to "c", 62_000L to "b"), lines.map { it.timeMs to it.text })
        assertEquals("B", lines.last().trans)
        assertTrue(Lrc.parse("", "").isEmpty())
    }

    @Test
    fun urlResolvesFromSourcesThenByNameOnNetease() {
        assertTrue(MusicApi.resolveUrlBlocking(Uri.parse("song://1001?plat=netease"))!!.endsWith("/audio/netease/1001.wav"))
        // kugou has no audio for k01: the netease song of that name plays
        val k = Uri.parse("song://k01?plat=kugou&n=${Uri.encode("夜色舞曲")}&a=${Uri.encode("DJ小北")}")
        assertTrue(MusicApi.resolveUrlBlocking(k)!!.endsWith("/audio/netease/1001.wav"))
        assertNull(MusicApi.resolveUrlBlocking(Uri.parse("song://9999?plat=netease")))
        assertNull(MusicApi.resolveUrlBlocking(Uri.parse("song://k01?plat=kugou")))
    }

    @Test
    fun downloadWritesFileAndIndexThenResolvesOffline() {
        val song = Song("1002", "netease", "晚风慢摇", "林间")
        val v0 = Downloads.version.value
        assertTrue(Downloads.enqueue(song))
        assertFalse(Downloads.enqueue(song))
        assertTrue(Host.idleUntil { Downloads.version.value > v0 })
        val f = Downloads.fileOf(song.id)
        assertEquals(960_044L, f.length())
        assertTrue(File(f.parentFile, "index.json").readText().contains("netease:1002"))
        assertFalse(Downloads.enqueue(song))

        // downloads that finish together while the list is read: none is lost from the list or index
        val ids = listOf("1001", "1002", "1003", "1004").map { "netease:$it" }
        repeat(3) {
            Downloads.clearAll()
            ids.forEach { Downloads.enqueue(Song(it.substringAfter(':'), "netease", "歌", "人")) }
            while (Downloads.progress.value.isNotEmpty()) { Downloads.list(); Downloads.totalSize() }
            startApp()
            assertEquals(ids.toSet(), Downloads.list().map { it.songId }.toSet())
        }
        server.close()
        assertEquals(Uri.fromFile(f).toString(), MusicApi.resolveUrlBlocking(Uri.parse("song://1002?plat=netease")))
    }

    @Test
    fun smallFilesAreRefusedAndTheOldestIsEvictedPastTheLimit() {
        val short = Song("1005", "netease", "短铃声", "提示音")
        assertTrue(Downloads.enqueue(short))
        assertTrue(Host.idleUntil { Downloads.progress.value.isEmpty() })
        assertFalse(Downloads.isDownloaded(short.id))
        assertFalse(Downloads.fileOf(short.id).exists())
        assertTrue(Downloads.enqueue(short))  // a failed download may be retried

        // an old 1,000,000-byte download on disk, then the cache limit of 1 MB is passed
        val dir = File(Host.app.filesDir, "music")
        File(dir, "netease_old.mp3").writeBytes(ByteArray(1_000_000))
        File(dir, "index.json").writeText("""[{"songId":"netease:old","name":"old","sourceId":"old","time":1}]""")
        startApp()
        Store.cacheLimitMb = 1
        assertEquals(1_000_000L, Downloads.totalSize())
        val v0 = Downloads.version.value
        Downloads.enqueue(Song("1004", "netease", "星河", "阿岚"))
        assertTrue(Host.idleUntil { Downloads.version.value >= v0 + 2 })
        assertEquals(listOf("netease:1004"), Downloads.list().map { it.songId })
        assertFalse(File(dir, "netease_old.mp3").exists())
    }

    @Test
    fun probeRanksWorkingSourcesFirst() {
        val best = runBlocking { SourceManager.autoProbe("netease") }!!
        assertTrue(best.base.startsWith("http://"))
        assertEquals(best.key, SourceManager.currentKey)
        val ordered = SourceManager.ordered("netease")
        assertTrue(ordered.take(2).all { it.base.startsWith("http://") })
        assertTrue(ordered.drop(2).all { SourceManager.healthOf(it.key).fail > 0 })
        assertEquals(1, SourceManager.healthOf(best.key).ok)

        // health rules: a success cancels a failure, latencies are averaged, three failures kill
        SourceManager.report("x", true, 200); SourceManager.report("x", true, 100)
        repeat(3) { SourceManager.report("x", false) }
        SourceManager.report("x", true)
        with(SourceManager.healthOf("x")) { assertEquals(Triple(3, 2, 150L), Triple(ok, fail, latency)); assertEquals(-20, score); assertTrue(alive) }
        repeat(2) { SourceManager.report("x", false) }
        assertFalse(SourceManager.healthOf("x").alive)

        // no source answers: the first stays current and nothing is returned
        server.close()
        SourceManager.reload("netease", listOf(server.metingBase to "m"))
        assertNull(runBlocking { SourceManager.autoProbe("netease") })
        assertEquals(SourceManager.all().first().key, SourceManager.currentKey)
    }

    @Test
    fun storeRules() {
        val a = Song("1", "netease", "A", "x")
        assertTrue(Store.toggleFavorite(a)); assertTrue(Store.isFavorite(a.id))
        assertFalse(Store.toggleFavorite(a)); assertFalse(Store.isFavorite(a.id))

        repeat(61) { Store.pushRecent(Song("$it", name = "s$it", artist = "x")) }
        Store.pushRecent(Song("5", name = "s5", artist = "x"))
        val recent = Store.getRecent()
        assertEquals(60, recent.size)
        assertEquals(listOf("5", "60", "59"), recent.take(3).map { it.sourceId })
        assertFalse(recent.any { it.sourceId == "0" })

        repeat(13) { Store.pushSearch("k$it") }
        Store.pushSearch(" K3 "); Store.pushSearch("")
        val history = Store.searchHistory()
        assertEquals(12, history.size)
        assertEquals(listOf("K3", "k12", "k11"), history.take(3))
        assertEquals(1, history.count { it.equals("k3", ignoreCase = true) })
        Store.clearSearchHistory(); assertTrue(Store.searchHistory().isEmpty())

        Store.addExtraSource(server.metingBase, "again")
        assertEquals(listOf("Stub Meting", "Stub api.php"), Store.extraSources().map { it.second })
        Store.removeExtraSource(server.metingBase)
        assertEquals(listOf(server.apiBase), Store.extraSources().map { it.first })
    }
}
