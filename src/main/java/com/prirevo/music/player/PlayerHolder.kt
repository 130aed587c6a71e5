/*
 * Keeps one app-wide MediaController connected to PlaybackService and mirrors its playback into a
 * StateFlow of PlayState. connect builds the controller asynchronously; once it arrives, a Player
 * listener and a 400 ms polling loop both call sync, which rebuilds the state from the controller,
 * the local Song queue and the sleep timer. Commands act on the controller and then sync, and most
 * return early until a connection exists. The local queue follows the controller's item order so
 * the current index maps back to a Song, and equalizer and sleep settings reach the service as
 * custom session commands.
 */
package com.prirevo.music.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.prirevo.music.data.Downloads
import com.prirevo.music.data.Song
import com.prirevo.music.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Controller bound to PlaybackService; exposes the current playback state as a StateFlow.
 */
object PlayerHolder {
    /**
     * Stays null until the async build succeeds; connect returns early once it is set.
     */
    private var controller: MediaController? = null
    /**
     * Main.immediate keeps listener callbacks, the ticker and commands on the main thread, and
     * SupervisorJob stops a failed child such as a cache job from cancelling the ticker.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var ticker: Job? = null
    /**
     * Must hold the same songs in the same order as the controller's media items, because sync
     * picks the song by currentMediaItemIndex, so play and playNext change both together.
     */
    private var queue: List<Song> = emptyList()
    /**
     * Starts at preset 0 and takes the stored preset once the controller connects.
     */
    private val mutableState = MutableStateFlow(PlayState(eqPreset = 0))
    val state: StateFlow<PlayState> = mutableState

    /** Reads the sleep timer from the session extras, falling back to the stored end time. */
    private fun readSleep(c: MediaController): SleepState {
        // If reading the extras throws, they count as empty, so the stored end time below is used.
        val ex = try { c.sessionExtras } catch (t: Throwable) { Bundle.EMPTY }
        if (ex.getBoolean("sleep_running", false))
            return SleepState(ex.getLong("sleep_total", 0L), ex.getLong("sleep_left", 0L),
                true, ex.getBoolean("sleep_fading", false))
        // Without a running timer in the extras, a stored end time still ahead counts as running
        // and not fading: an end 90 000 ms after now gives total and left of 90 000.
        val end = Store.sleepEndAt
        val now = System.currentTimeMillis()
        return if (end > now) SleepState(end - now, end - now, true, false) else SleepState()
    }

    private fun startTicker() {
        if (ticker != null) return
        ticker = scope.launch {
            // Polling moves positionMs forward between listener events; the null check above means
            // only one loop runs, and it never stops.
            while (true) { sync(); delay(400) }
        }
    }

    fun connect(context: Context) {
        if (controller != null) return
        val appCtx = context.applicationContext
        val token = SessionToken(appCtx, ComponentName(appCtx, PlaybackService::class.java))
        val future = MediaController.Builder(appCtx, token)
            .setListener(object : MediaController.Listener {
                // The session extras carry the sleep timer, so only that field is refreshed here.
                override fun onExtrasChanged(controller: MediaController, extras: Bundle) {
                    mutableState.value = mutableState.value.copy(
                        sleep = readSleep(controller)
                    )
                }
            })
            .buildAsync()
        future.addListener({
            // If the connection fails, the controller stays null, connected stays false and every
            // command returns early.
            runCatching {
                // The Player listener is attached only after a successful connection, so
                // transitions, state changes and errors then drive sync.
                controller = future.get().also { it.addListener(listener) }
                mutableState.value = mutableState.value.copy(
                    connected = true,
                    eqPreset = Store.eqPreset,
                )
                sync(); startTicker()
            }
        }, ContextCompat.getMainExecutor(appCtx))
    }

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) = sync()
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            mediaItem?.let { item ->
                queue.firstOrNull { it.id == item.mediaId }?.let { Store.pushRecent(it) }
                scheduleAutoCache(item)
            }
            sync()
        }
        override fun onPlaybackStateChanged(playbackState: Int) = sync()
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) = sync()
        override fun onPlayerError(error: PlaybackException) {
            // The error code name stays in the state until clearError resets it.
            mutableState.value = mutableState.value.copy(error = error.errorCodeName)
        }
    }

    private var cacheJob: Job? = null
    /** When a new item becomes current and isn't downloaded yet, cache it after a few seconds. */
    private fun scheduleAutoCache(item: MediaItem) {
        // Cancelling the pending job means skipping through items quickly caches only an item that
        // stays current for the full delay.
        cacheJob?.cancel()
        // Falls back to the item's metadata and gives up when neither yields a Song.
        val song = queue.firstOrNull { it.id == item.mediaId } ?: fromMediaItem(item) ?: return
        if (Downloads.isDownloaded(song.id)) return
        cacheJob = scope.launch {
            // If another item becomes current within these 6 seconds, this job is cancelled before
            // enqueueing.
            delay(6_000)
            Downloads.enqueue(song, true)
        }
    }

    private fun toMediaItem(song: Song): MediaItem {
        val meta = MediaMetadata.Builder()
            .setTitle(song.name)
            .setArtist(song.artist)
            .setAlbumTitle(song.album)
            .also { if (song.cover.isNotBlank()) runCatching { it.setArtworkUri(Uri.parse(song.cover)) } }
            .build()
        return MediaItem.Builder()
            .setUri("song://${song.sourceId}?br=${Store.quality}&plat=${song.platform}&n=${Uri.encode(song.name)}&a=${Uri.encode(song.artist)}")
            .setMediaId(song.id)
            .setMediaMetadata(meta)
            .build()
    }

    /** Replace the queue with `list` (order-preserving) and start playing at startIndex. */
    fun play(list: List<Song>, startIndex: Int = 0) {
        val c = controller ?: return
        if (list.isEmpty()) return
        // toList copies the list, so later changes to the caller's list do not touch the queue.
        queue = list.toList()
        val items = queue.map { toMediaItem(it) }
        // The start index is clamped into range: 7 with three songs starts at index 2, and -1
        // starts at 0; playback begins at position 0.
        c.setMediaItems(items, startIndex.coerceIn(0, items.size - 1), 0L)
        c.prepare()
        c.play()
        // The same clamp keeps the recent entry equal to the item that actually starts.
        Store.pushRecent(queue[startIndex.coerceIn(0, queue.size - 1)])
        sync()
    }

    fun playSingle(song: Song) = play(listOf(song), 0)

    fun playNext(song: Song) {
        val c = controller ?: return
        // The song goes right after the current item, or at 0 on an empty player: with the current
        // index at 2 it is inserted at 3.
        val at = if (c.mediaItemCount == 0) 0 else c.currentMediaItemIndex + 1
        // Inserted into the local queue at the same index so both lists keep the same order.
        queue = queue.take(at) + song + queue.drop(at)
        c.addMediaItem(at, toMediaItem(song))
        // Playback starts only when this is the only item and nothing is playing; otherwise the
        // song is just put after the current one.
        if (!c.isPlaying && c.mediaItemCount == 1) { c.prepare(); c.play() }
        sync()
    }

    fun toggle() {
        val c = controller ?: return
        if (c.isPlaying) c.pause() else {
            // An idle player has to be prepared again before play has any effect.
            if (c.playbackState == Player.STATE_IDLE) c.prepare()
            c.play()
        }
        sync()
    }

    fun next() { controller?.seekToNextMediaItem(); sync() }
    fun previous() { controller?.seekToPreviousMediaItem(); sync() }
    fun seekTo(ms: Long) { controller?.seekTo(ms.coerceAtLeast(0L)); sync() }
    /**
     * The target is clamped to [0, duration]; a negative duration becomes 0, so every seek then
     * goes to 0, and position 10 000 with delta -15 000 also gives 0.
     */
    fun seekBy(deltaMs: Long) { controller?.let { it.seekTo((it.currentPosition + deltaMs).coerceIn(0, it.duration.coerceAtLeast(0))) }; sync() }
    /**
     * Speed is clamped, so 3.0 becomes 2.0 and 0.2 becomes 0.5.
     */
    fun setSpeed(speed: Float) { controller?.playbackParameters = PlaybackParameters(speed.coerceIn(0.5f, 2.0f)); sync() }
    fun setVolume(v: Float) { runCatching { controller?.volume = v.coerceIn(0f, 1f) } }
    fun setRepeatAll(enabled: Boolean) { controller?.repeatMode = if (enabled) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF }
    fun shuffle() { controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }; sync() }

    fun setEqPreset(index: Int) {
        // Saved even without a connection, so the next connect loads this preset into the state.
        Store.eqPreset = index
        val c = controller ?: return
        val cmd = SessionCommand(PlaybackService.ACTION_SET_EQ, Bundle.EMPTY)
        // The preset index travels in the args bundle; a failed send is ignored and the state
        // still shows the new preset.
        runCatching { c.sendCustomCommand(cmd, Bundle().apply { putInt("preset", index) }) }
        mutableState.value = mutableState.value.copy(eqPreset = index)
    }

    fun startSleep(minutes: Int, fadeSeconds: Int) {
        val c = controller ?: return
        val cmd = SessionCommand(PlaybackService.ACTION_SLEEP_START, Bundle.EMPTY)
        // The state is not touched here; the timer appears once the service's extras change or the
        // ticker reads it.
        runCatching { c.sendCustomCommand(cmd, Bundle().apply { putInt("minutes", minutes); putInt("fade", fadeSeconds) }) }
        Store.lastSleepMinutes = minutes
    }

    fun cancelSleep() {
        val c = controller ?: return
        val cmd = SessionCommand(PlaybackService.ACTION_SLEEP_CANCEL, Bundle.EMPTY)
        runCatching { c.sendCustomCommand(cmd, Bundle.EMPTY) }
        sync()
    }

    fun clearError() { mutableState.value = mutableState.value.copy(error = null) }

    private fun sync() {
        val c = controller ?: return
        val index = c.currentMediaItemIndex
        // by index when the queue is known, otherwise from the current item's metadata
        val song = queue.getOrNull(index) ?: fromMediaItem(c.currentMediaItem) ?: mutableState.value.song
        // Uses the controller's duration when positive, else the song's durationMs, else 0.
        val durationValue = c.duration.takeIf { it > 0 } ?: song?.durationMs ?: 0L
        mutableState.value = mutableState.value.copy(
            connected = true,
            song = song,
            isPlaying = c.isPlaying,
            positionMs = c.currentPosition.coerceAtLeast(0),
            durationMs = durationValue,
            buffering = c.playbackState == Player.STATE_BUFFERING,
            speed = c.playbackParameters.speed,
            sleep = readSleep(c),
            queue = queue.ifEmpty { listOfNotNull(song) },
            eqPreset = Store.eqPreset,
        )
    }

    private fun fromMediaItem(item: MediaItem?): Song? {
        item ?: return null
        // mediaId is "<platform>:<id>"
        val parts = item.mediaId.split(":")
        // Ids without a colon give null; for "a:b:c" only "a" and "b" are used.
        if (parts.size < 2) return null
        val md = item.mediaMetadata
        val name = md.title?.toString().orEmpty()
        // A blank title gives null, so sync keeps showing the previous song.
        if (name.isBlank()) return null
        return Song(
            sourceId = parts[1], platform = parts[0], name = name,
            artist = md.artist?.toString().orEmpty(),
            album = md.albumTitle?.toString().orEmpty(),
            cover = md.artworkUri?.toString().orEmpty(),
        )
    }
}
