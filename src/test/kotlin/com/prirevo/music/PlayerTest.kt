package com.prirevo.music

import android.content.ComponentName
import android.media.audiofx.Equalizer
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.prirevo.music.data.Downloads
import com.prirevo.music.data.MusicApi
import com.prirevo.music.data.Song
import com.prirevo.music.data.SourceManager
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlaybackService
import com.prirevo.music.player.PlayerHolder
import com.prirevo.music.player.SleepState
import com.prirevo.music.player.SleepTimer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.StubMusicServer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var server: StubMusicServer
    private lateinit var service: ServiceController<PlaybackService>
    private val state get() = PlayerHolder.state.value

    private lateinit var started: List<String>

    @Before
    fun setUp() {
        server = StubMusicServer().start()
        Host.resetSingletons()
        Host.addStubSources(server)
        SourceManager.init(Store.sourcePlatform, Store.extraSources())
        service = Host.bindPlaybackService()
        PlayerHolder.connect(Host.app)
        assertTrue(Host.idleUntil { state.connected })
        started = Host.pauseOnPlay(service)
    }

    @After
    fun tearDown() { service.destroy(); server.close() }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    private val player get() = service.get().sessions.single().player

    @Test
    fun playsAListFromTheStandInAndSkipsToTheNext() {
        val list = runBlocking { MusicApi.search("车载 嗨曲") }
        assertEquals(2, list.size)
        PlayerHolder.play(list, 0)
        assertTrue(Host.idleUntil { list[0].id in started && state.song == list[0] && state.durationMs == 60_000L })
        assertEquals(list, state.queue)
        PlayerHolder.next()
        PlayerHolder.toggle()
        assertTrue(Host.idleUntil { list[1].id in started && state.song == list[1] })
        assertEquals(list[1].id, Store.getRecent().first().id)
    }

    @Test
    fun controlsActOnThePlayer() {
        val list = runBlocking { MusicApi.search("车载 嗨曲") }
        PlayerHolder.play(list, 5)  // clamped to the last
        assertTrue(Host.idleUntil { list[1].id in started && state.song == list[1] && !state.isPlaying })
        PlayerHolder.seekTo(4_000)
        assertTrue(Host.idleUntil { state.positionMs == 4_000L })
        PlayerHolder.seekBy(-10_000)
        assertTrue(Host.idleUntil { state.positionMs == 0L })
        PlayerHolder.seekBy(70_000)
        assertTrue(Host.idleUntil { state.positionMs == 60_000L })
        PlayerHolder.setSpeed(3f)
        assertTrue(Host.idleUntil { state.speed == 2f })
        PlayerHolder.setRepeatAll(true); PlayerHolder.shuffle()
        assertTrue(Host.idleUntil { player.repeatMode == Player.REPEAT_MODE_ALL && player.shuffleModeEnabled })
        PlayerHolder.previous()
        assertTrue(Host.idleUntil { state.song == list[0] })
        PlayerHolder.toggle()
        assertTrue(Host.idleUntil { list[0].id in started })
    }

    @Test
    fun aSongNoSourceResolvesShowsAnErrorUntilCleared() {
        PlayerHolder.play(listOf(Song("9999", "netease", "无此歌", "无名")), 0)
        assertTrue(Host.idleUntil { state.error != null })
        assertFalse(state.isPlaying)
        PlayerHolder.clearError()
        assertNull(state.error)
    }

    @Test
    fun eqPresetReachesTheServiceEqualizer() {
        PlayerHolder.play(runBlocking { MusicApi.search("星河") }, 0)
        assertTrue(Host.idleUntil { started.isNotEmpty() })
        PlayerHolder.setEqPreset(2)
        assertTrue(Host.idleUntil { state.eqPreset == 2 && Store.eqPreset == 2 })
        val eq = PlaybackService::class.java.getDeclaredField("eq").apply { isAccessible = true }.get(service.get())
        val fx = eq.javaClass.getDeclaredField("eq").apply { isAccessible = true }.get(eq) as Equalizer
        assertTrue(Host.idleUntil { fx.enabled })
        PlayerHolder.setEqPreset(0)
        assertTrue(Host.idleUntil { !fx.enabled })
    }

    @Test
    fun sleepTimerIsShownCancelledAndRestoredWhenTheServiceComesBack() {
        PlayerHolder.startSleep(1, 0)
        assertTrue(Host.idleUntil { state.sleep.running && state.sleep.totalMs == 60_000L })
        assertTrue(state.sleep.leftMs in 1..60_000)
        assertEquals(1, Store.lastSleepMinutes)
        assertTrue(Store.sleepEndAt > 0)
        PlayerHolder.cancelSleep()
        assertTrue(Host.idleUntil { !state.sleep.running })
        assertEquals(0L, Store.sleepEndAt)

        // the process died with 2 minutes left: a new service picks the timer up
        service.destroy()
        Store.sleepEndAt = System.currentTimeMillis() + 120_000
        service = Host.bindPlaybackService()
        val cn = ComponentName(Host.app, PlaybackService::class.java)
        val future = MediaController.Builder(Host.app, SessionToken(Host.app, cn)).buildAsync()
        assertTrue(Host.idleUntil { future.isDone && future.get().sessionExtras.getBoolean("sleep_running") })
        val extras = future.get().sessionExtras
        assertTrue(extras.getLong("sleep_left") in 1..120_000)
        future.get().release()
    }

    @Test
    fun stateFallsBackToTheStoredSleepEndWithoutSessionExtras() {
        Store.sleepEndAt = System.currentTimeMillis() + 90_000
        PlayerHolder.toggle()
        assertTrue(Host.idleUntil { state.sleep.running })
        assertEquals(state.sleep.totalMs, state.sleep.leftMs)
        assertTrue(state.sleep.leftMs in 1..90_000)
    }

    @Test
    fun aSongThatStaysCurrentIsCachedAndThenPlaysOffline() {
        val song = runBlocking { MusicApi.search("晚风慢摇") }.single()
        PlayerHolder.play(listOf(song), 0)
        assertTrue(Host.idleUntil { started.size == 1 })
        assertFalse(Downloads.isDownloaded(song.id))
        idle(6_500)
        assertTrue(Host.idleUntil { Downloads.isDownloaded(song.id) })
        server.close()
        PlayerHolder.play(listOf(song), 0)
        assertTrue(Host.idleUntil { started.size == 2 })
        assertEquals(song, state.song)
        assertNull(state.error)
    }

    @Test
    fun sleepTimerFadesThenPausesAndRestoresTheVolume() {
        val p = ExoPlayer.Builder(Host.app).build()
        var last: SleepState? = null
        val timer = SleepTimer(p) { last = it }
        timer.start(2_000, 1_000)
        idle(1_600)
        assertTrue(last!!.fading && p.volume in 0.2f..0.6f)
        idle(600)
        assertFalse(timer.isRunning)
        assertEquals(SleepState(), last)
        assertEquals(1f, p.volume)
        assertEquals(0L, Store.sleepEndAt)
        p.release()
    }
}
