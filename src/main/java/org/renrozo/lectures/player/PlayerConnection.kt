package org.renrozo.lectures.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.renrozo.lectures.App

/**
 * The activity's audio player: plays a lecture's downloaded audio.mp3, else streams it from the
 * server through Api's client (which carries the session cookie), resumes at the saved position
 * and saves it again when paused, switched or released.
 */
class PlayerConnection(private val context: Context) {

    private val graph get() = App.graph(context)
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    private val _current = MutableStateFlow<String?>(null)
    /** Name of the lecture loaded in the player, null before the first play. */
    val current: StateFlow<String?> = _current
    private val _playing = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing
    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs
    private val _durationMs = MutableStateFlow(0L)
    /** Duration read from the audio itself; 0 until known. */
    val durationMs: StateFlow<Long> = _durationMs

    private val tick = object : Runnable {
        override fun run() {
            player?.let { p ->
                _positionMs.value = p.currentPosition
                if (p.duration > 0) _durationMs.value = p.duration
            }
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun connect() {
        if (player != null) return
        val sources = DefaultDataSource.Factory(context, OkHttpDataSource.Factory(graph.api.client))
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(sources))
            .build().apply {
                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        _playing.value = isPlaying
                        if (!isPlaying) savePosition()
                    }
                })
            }
        handler.post(tick)
    }

    /**
     * Loads [name] (unless it is already loaded) at its saved position and starts playing; with
     * [play] false it is only loaded, so the player screen shows its real duration and position.
     */
    fun playLecture(name: String, play: Boolean = true) {
        val p = player ?: return
        graph.positions.markOpened(name)
        if (_current.value != name) {
            savePosition()
            val audio = File(graph.lectureDir(name), "audio.mp3")
            val uri = if (audio.exists()) audio.toURI().toString() else graph.api.audioUrl(name)
            _current.value = name
            _durationMs.value = 0L
            p.setMediaItem(MediaItem.fromUri(uri), graph.positions.positionMs(name))
            p.prepare()
        }
        setSpeed(graph.settings.playbackSpeed)
        if (play) play()
    }

    fun play() {
        val p = player ?: return
        // A finished lecture starts over; one that failed to load (e.g. offline) is retried.
        if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
        if (p.playbackState == Player.STATE_IDLE) p.prepare()
        p.play()
    }

    fun pause() { player?.pause() }

    fun seekTo(ms: Long) {
        player?.seekTo(ms)
        _positionMs.value = ms
    }

    /** Stores the speed (clamped by SettingsStore) and applies it. */
    fun setSpeed(speed: Float) {
        graph.settings.playbackSpeed = speed
        player?.playbackParameters = PlaybackParameters(graph.settings.playbackSpeed)
    }

    fun savePosition() {
        val p = player ?: return
        val name = _current.value ?: return
        graph.positions.save(name, p.currentPosition, p.duration.coerceAtLeast(0L))
    }

    fun release() {
        savePosition()
        handler.removeCallbacks(tick)
        player?.release()
        player = null
        _playing.value = false
    }

    private companion object {
        const val TICK_MS = 250L
    }
}
