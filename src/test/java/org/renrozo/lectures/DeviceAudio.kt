package org.renrozo.lectures

import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * What a phone gives the app's audio player (media3 ExoPlayer) and Robolectric doesn't: an
 * audio/mpeg decoder, an audio output that plays at the real rate, and a monotonic clock and
 * playback thread that keep pace with Robolectric's simulated clock.
 *
 * Use, in a test or the start driver:
 *  - `@Config(shadows = [DeviceAudio.Track::class, DeviceAudio.Codec::class,
 *    DeviceAudio.Clock::class])` on the class (shadows can only be bound there);
 *  - `DeviceAudio.install()` before the app is launched.
 * Audio then plays as Robolectric's clock advances, which it does only while the main looper is
 * idled for a duration: the driver calls e.g. ShadowLooper.idleMainLooper(100, MILLISECONDS) as
 * often as it likes (compose's waitUntil and mainClock leave that clock alone).
 */
object DeviceAudio {
    private const val DECODER = "device.mp3.decoder"

    fun install() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsSoftwareOnly(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setProfileLevels(arrayOf()).build(),
                ).build(),
        )
        // One MP3 frame in, its length of 16-bit silence out: the sound doesn't matter, the timing
        // does. The frame header tells the samples (1152 for MPEG-1, 576 for MPEG-2/2.5) and
        // channels (mode 3 is mono).
        ShadowMediaCodec.addDecoder(
            DECODER,
            ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
                if (input.remaining() >= 4) {
                    val p = input.position()
                    val mpeg1 = (input.get(p + 1).toInt() shr 3) and 3 == 3
                    val mono = (input.get(p + 3).toInt() shr 6) and 3 == 3
                    output.put(ByteArray((if (mpeg1) 1152 else 576) * (if (mono) 1 else 2) * 2))
                    input.position(input.limit())
                }
            },
        )
        // On a phone the playback thread works every 10 ms of its own accord; here its work falls
        // due only as the clock advances, once per advance however long. This heartbeat makes the
        // clock advance in 10 ms steps and waits on each for ExoPlayer's threads (playback, codec)
        // to run what is due. The wait is bounded: a looper may quit meanwhile (release).
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                repeat(2) {
                    ShadowLooper.getAllLoopers().filter { it.thread.name.startsWith("ExoPlayer") }.forEach {
                        val done = CountDownLatch(1)
                        if (Handler(it).post { done.countDown() }) done.await(1, TimeUnit.SECONDS)
                    }
                }
                main.postDelayed(this, 10)
            }
        })
    }

    /** A decoder takes several input buffers at once; Robolectric's offers one at a time. */
    @Implements(MediaCodec::class)
    class Codec : ShadowMediaCodec() {
        @Implementation
        override fun native_start() {
            super.native_start()
            val free = ReflectionHelpers.getField<BlockingQueue<Int>>(this, "inputBuffersPendingDequeue")
            if (ReflectionHelpers.getField(this, "isAsync")) repeat(3) {
                ReflectionHelpers.callInstanceMethod<Any>(
                    this, "makeInputBufferAvailable", ClassParameter.from(Int::class.java, free.take()),
                )
            }
        }
    }

    /** Media3's monotonic clock on Robolectric's clock (System.nanoTime stays real there). */
    @Implements(className = "androidx.media3.common.util.SystemClock", isInAndroidSdk = false)
    class Clock {
        @Implementation
        fun nanoTime(): Long = SystemClock.uptimeMillis() * 1_000_000
    }

    /**
     * An AudioTrack whose head moves at the sample rate while playing, never past what was
     * written, and which takes no more than its buffer holds (Robolectric's plays all that is
     * written at once).
     */
    @Implements(AudioTrack::class)
    class Track : ShadowAudioTrack() {
        @RealObject private lateinit var track: AudioTrack
        // In thousandths of a frame, so no fraction is lost between the player's frequent reads.
        private var played = 0L
        private var since = 0L

        @Implementation
        override fun play() {
            super.play()
            since = SystemClock.uptimeMillis()
        }

        @Implementation
        override fun flush() {
            super.flush()
            played = 0
        }

        @Implementation
        override fun native_write_native_bytes(
            buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean,
        ): Int {
            val written = super.getPlaybackHeadPosition()
            val free = track.bufferSizeInFrames - (written - getPlaybackHeadPosition())
            val bytes = minOf(size, free * track.channelCount * 2)
            return if (bytes <= 0) 0 else super.native_write_native_bytes(buffer, position, bytes, format, blocking)
        }

        @Implementation
        override fun getPlaybackHeadPosition(): Int {
            val now = SystemClock.uptimeMillis()
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                played += (now - since) * track.sampleRate
            }
            since = now
            // The base class counts every frame written as played.
            played = minOf(played, super.getPlaybackHeadPosition() * 1000L)
            return (played / 1000).toInt()
        }
    }
}
