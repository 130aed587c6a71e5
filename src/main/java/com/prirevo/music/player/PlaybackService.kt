/*
 * Hosts the app's background music playback as a media session service: an ExoPlayer, an equalizer
 * and a sleep timer are built once in onCreate and shared by every connected controller. Audio
 * requests pass through a resolving data source that turns "song" URIs into real stream URLs at
 * load time, then through OkHttp. Controllers send equalizer and sleep-timer actions as custom
 * session commands, and sleep progress flows back to them as session extras. onCreate must build
 * the player before the session, and the session before the sleep timer, because each of these
 * steps uses the one before it.
 */
package com.prirevo.music.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.prirevo.music.MainActivity
import com.prirevo.music.R
import com.prirevo.music.data.Http
import com.prirevo.music.data.MusicApi
import com.prirevo.music.data.Store

import java.io.IOException
import java.util.concurrent.Executors

class PlaybackService : MediaSessionService() {
    private var player: ExoPlayer? = null
    private var session: MediaSession? = null
    private val eq = EqualizerFx()
    private var sleepTimer: SleepTimer? = null
    /**
     * Two threads for artwork decoding, used by the session's bitmap loader and shut down in
     * onDestroy.
     */
    private val artPool = Executors.newFixedThreadPool(2)

    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        val ctx: Context = this
        val client = Http.client
        val http = OkHttpDataSource.Factory(client)
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .setDefaultRequestProperties(mapOf("Referer" to "https://music.163.com/"))
        val ds = DefaultDataSource.Factory(ctx, http)
        // Runs when the player opens each source: a "song" URI is resolved through a blocking API
        // call, and a thrown exception or a blank result becomes an IOException that the player
        // reports as a playback error. Every other scheme passes through unchanged.
        val resolving = ResolvingDataSource.Factory(ds) { spec ->
            if (spec.uri.scheme == "song") {
                val url = runCatching { MusicApi.resolveUrlBlocking(spec.uri) }.getOrNull()
                if (url.isNullOrBlank()) throw IOException("音源解析失败：${spec.uri.host}")
                spec.withUri(Uri.parse(url))
            } else spec
        }

        // Passing true with the audio attributes lets the player manage audio focus itself, and
        // noisy-audio handling pauses playback when the output route drops, such as when
        // headphones are unplugged.
        val p = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(resolving))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player = p

        // A new audio session needs the equalizer reattached, and the stored preset is applied
        // again because the new effect starts without it.
        p.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                eq.attach(audioSessionId)
                eq.applyPreset(Store.eqPreset)
            }
        })

        val exec = MoreExecutors.listeningDecorator(artPool)
        // Each artwork load gets a fresh OkHttp data source built on the shared client and runs on
        // the artPool threads.
        val bitmapLoader = DataSourceBitmapLoader(exec) { OkHttpDataSource.Factory(client).createDataSource() }

        // 通知：自定义小图标
        val notifProvider = DefaultMediaNotificationProvider.Builder(ctx).build().apply {
            setSmallIcon(R.drawable.ic_stat_music)
        }
        setMediaNotificationProvider(notifProvider)

        val s = MediaSession.Builder(ctx, p)
            .setBitmapLoader(bitmapLoader)
            .setSessionActivity(PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setCallback(object : MediaSession.Callback {
                // Controllers can only send custom commands listed here, so the three actions are
                // added on top of the default command set.
                override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
                    val base = super.onConnect(session, controller)
                    val commands = base.availableSessionCommands.buildUpon()
                        .add(SessionCommand(ACTION_SET_EQ, Bundle.EMPTY))
                        .add(SessionCommand(ACTION_SLEEP_START, Bundle.EMPTY))
                        .add(SessionCommand(ACTION_SLEEP_CANCEL, Bundle.EMPTY))
                        .build()
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(commands)
                        .build()
                }

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand,
                    args: Bundle
                ): ListenableFuture<SessionResult> {
                    return when (customCommand.customAction) {
                        ACTION_SET_EQ -> {
                            // A missing preset key falls back to preset 0, and the chosen preset
                            // is saved so that restarts and new audio sessions reuse it.
                            val preset = args.getInt("preset", 0)
                            eq.applyPreset(preset)
                            Store.eqPreset = preset
                            ok()
                        }
                        ACTION_SLEEP_START -> {
                            // Defaults are 30 minutes and the stored fade length; for example,
                            // minutes=30 and fade=10 give 1,800,000 ms and 10,000 ms.
                            val minutes = args.getInt("minutes", 30)
                            val fade = args.getInt("fade", Store.fadeSeconds)
                            sleepTimer?.start(minutes * 60_000L, fade * 1000L)
                            publishSleep(sleepTimer?.state ?: SleepState())
                            ok()
                        }
                        ACTION_SLEEP_CANCEL -> {
                            sleepTimer?.cancel(true)
                            // Controllers are told right away that nothing is running, using a
                            // default SleepState.
                            publishSleep(SleepState())
                            ok()
                        }
                        else -> super.onCustomCommand(session, controller, customCommand, args)
                    }
                }
            })
            .build()
        session = s

        // Created after the session exists, so that its state callback has a session to publish
        // extras to.
        sleepTimer = SleepTimer(p) { st -> publishSleep(st) }
        // The player has its audio session from the start; the listener above sees only changes.
        eq.attach(p.audioSessionId)
        eq.applyPreset(Store.eqPreset)
        restoreSleepTimer()  // 进程被杀后恢复：根据绝对锚点续上睡眠定时
    }

    private fun restoreSleepTimer() {
        // sleepEndAt is an absolute wall-clock time, so the remaining time can be worked out after
        // a restart; a value of zero or below means no timer is set.
        val end = Store.sleepEndAt
        if (end <= 0L) return
        val remain = end - System.currentTimeMillis()
        // An end time that has already passed is cleared so that it is not restored again.
        if (remain <= 0L) { Store.sleepEndAt = 0L; return }
        // The fade is capped at the time left; with 5,000 ms remaining and a 10-second fade,
        // fadeMs becomes 5,000.
        val fadeMs = (Store.fadeSeconds * 1000L).coerceAtMost(remain)
        sleepTimer?.start(remain, fadeMs)
        publishSleep(sleepTimer?.state ?: SleepState())
    }

    private fun ok() = Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))

    /**
     * Controllers read these four extras keys to show the sleep timer's progress; any failure to
     * set them is swallowed.
     */
    private fun publishSleep(st: SleepState) {
        val b = Bundle().apply {
            putLong("sleep_left", st.leftMs)
            putLong("sleep_total", st.totalMs)
            putBoolean("sleep_running", st.running)
            putBoolean("sleep_fading", st.fading)
        }
        runCatching { session?.setSessionExtras(b) }
    }

    /**
     * Every controller gets the same session, and null once the service is destroyed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        val p = player
        // Playback that is running keeps the service alive after the app's task is swiped away;
        // otherwise the service stops.
        if (p == null || !p.playWhenReady) stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        sleepTimer?.cancel(false); sleepTimer = null
        // The player is released before the session, and any exception during release is ignored
        // so that the remaining cleanup still runs.
        runCatching { session?.run { player?.release(); release() } }
        session = null; player = null
        eq.release()
        artPool.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * Controllers must send these exact action strings for onCustomCommand to match them.
         */
        const val ACTION_SET_EQ = "com.prirevo.music.SET_EQ"
        const val ACTION_SLEEP_START = "com.prirevo.music.SLEEP_START"
        const val ACTION_SLEEP_CANCEL = "com.prirevo.music.SLEEP_CANCEL"
    }
}
