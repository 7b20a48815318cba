package com.minevex.leleonlinefm

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sin

/** The host's part, as Android does it: starts the app's service and activity and runs the clock. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    fun pointStreamAt(port: Int) {
        System.setProperty("leleonline.streamUrl", "http://127.0.0.1:$port/station.wav")
    }

    /** Starts the service that RadioApplication asked for and hands its binder to bindService. */
    fun startService(): RadioService {
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(RadioService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioService::class.java), service.onBind(intent))
        return service
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun notification(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(RadioService.NOTIFICATION_ID)

    fun notificationText(): String? = notification()?.extras?.getString(Notification.EXTRA_TEXT)

    /** Advances the main looper's clock in small steps, in real time too, until [done] or [clockMs]. */
    fun runUntil(clockMs: Long = 5_000, stepMs: Long = 20, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val realEnd = System.currentTimeMillis() + 60_000
        var clock = 0L
        while (!done()) {
            if (clock >= clockMs || System.currentTimeMillis() > realEnd) return false
            looper.idleFor(Duration.ofMillis(stepMs))
            clock += stepMs
            Thread.sleep(2)
        }
        return true
    }

    /** The notification says the stream plays once the player really plays. */
    fun playing(): Boolean = runUntil { notificationText() == "La Station est en cours de lecture" }

    fun player(service: RadioService): ExoPlayer? =
        RadioService::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(service) as ExoPlayer?

    fun MainActivity.status(): String = findViewById<TextView>(R.id.playbackStatusTextView).text.toString()
}

/**
 * The device's audio output, named in robolectric.properties. Robolectric's AudioTrack takes audio
 * in at once, so a stream would play to its end in an instant; this one plays it at its sample rate
 * by the looper's clock.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var played = 0L
    private var at = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            played = minOf(super.getPlaybackHeadPosition().toLong(), played + (now - at) * track.sampleRate / 1000)
        }
        at = now
        return played.toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
    }
}

/** The stand-in station from stubs/, serving a short WAV that it makes, in its own process. */
class Station(port: Int = 0) : Closeable {
    private val wav = File.createTempFile("station", ".wav").apply { deleteOnExit(); writeBytes(tone()) }
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/StandInStation.java", wav.path, port.toString()
    ).redirectErrorStream(true).start()
    val port: Int = Regex(":(\\d+)/").find(process.inputStream.bufferedReader().readLine())!!.groupValues[1].toInt()

    override fun close() {
        process.destroy()
        wav.delete()
    }

    /** Thirty seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
    private fun tone(): ByteArray {
        val samples = 240_000
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) wav.putShort((8000 * sin(2 * Math.PI * 440 * i / 8000)).toInt().toShort())
        return wav.array()
    }
}
