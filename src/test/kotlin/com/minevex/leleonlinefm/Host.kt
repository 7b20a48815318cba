package com.minevex.leleonlinefm

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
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
    fun runUntil(clockMs: Long = 5_000, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val realEnd = System.currentTimeMillis() + 60_000
        var clock = 0L
        while (!done()) {
            if (clock >= clockMs || System.currentTimeMillis() > realEnd) return false
            looper.idleFor(java.time.Duration.ofMillis(20))
            clock += 20
            Thread.sleep(2)
        }
        return true
    }

    fun playing(): Boolean = runUntil { notificationText() == "La Station est en cours de lecture" }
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

    /** Ten seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
    private fun tone(): ByteArray {
        val samples = 80_000
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) wav.putShort((8000 * sin(2 * Math.PI * 440 * i / 8000)).toInt().toShort())
        return wav.array()
    }
}
