package com.prirevo.music

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.prirevo.music.data.Downloads
import com.prirevo.music.data.SourceManager
import com.prirevo.music.data.Store
import com.prirevo.music.player.PlayState
import com.prirevo.music.player.PlaybackService
import com.prirevo.music.player.PlayerHolder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.StubMusicServer

/** The host's part under Robolectric, shared by the start command and the tests. */
object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Registers PlaybackService's binder for bindService, as the Android system would. */
    fun bindPlaybackService(): ServiceController<PlaybackService> {
        val sc = Robolectric.buildService(PlaybackService::class.java).create()
        val cn = ComponentName(app, PlaybackService::class.java)
        val binder = sc.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn))
        shadowOf(app).setComponentNameAndServiceForBindService(cn, binder)
        return sc
    }

    /** Adds the stand-in server through the app's own custom-source setting, one base of each shape. */
    fun addStubSources(server: StubMusicServer) {
        Store.init(app)
        Store.addExtraSource(server.metingBase, "Stub Meting")
        Store.addExtraSource(server.apiBase, "Stub api.php")
    }

    /**
     * Robolectric keeps one class loader for many tests, so the app's singletons outlive a test's
     * Application: point them at the new one (test-only, by reflection).
     */
    fun resetSingletons() {
        fun <T> static(owner: Any, name: String): java.lang.reflect.Field =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        static<Any>(Store, "sp").set(null, null)
        static<Any>(Downloads, "dir").set(null, null)
        (static<Any>(PlayerHolder, "controller").get(null) as? androidx.media3.session.MediaController)?.release()
        static<Any>(PlayerHolder, "controller").set(null, null)
        (static<Any>(PlayerHolder, "ticker").get(null) as? Job)?.cancel()
        static<Any>(PlayerHolder, "ticker").set(null, null)
        static<Any>(PlayerHolder, "queue").set(null, emptyList<Any>())
        @Suppress("UNCHECKED_CAST")
        (static<Any>(PlayerHolder, "mutableState").get(null) as MutableStateFlow<PlayState>).value = PlayState()
        (static<Any>(SourceManager, "sources").get(null) as MutableList<*>).clear()
        Store.init(app); Downloads.init(app)
    }

    /**
     * Robolectric's AudioTrack takes a whole song at once, so playback would race to its end: the
     * service's player is paused as soon as it starts, and the ids of the songs it started are kept.
     */
    fun pauseOnPlay(service: ServiceController<PlaybackService>): List<String> {
        val player = service.get().sessions.single().player
        val started = java.util.Collections.synchronizedList(ArrayList<String>())
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) { started += player.currentMediaItem?.mediaId.orEmpty(); player.pause() }
            }
        })
        return started
    }

    /** Runs the main looper in 10 ms steps until [cond] holds; other threads run in real time. */
    fun idleUntil(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            if (cond()) return true
            Thread.sleep(10)
        }
        return cond()
    }
}
