/*
 * Checks RadioService itself: what start-up sets up, how start requests and destruction handle the
 * wake lock, and how audio focus changes act on the player and the screen. The first test needs no
 * stream. The second opens a Station with use, so it is closed even when an assertion fails. Focus
 * changes are driven by calling the listener from the service's last focus request directly.
 */
package com.minevex.leleonlinefm

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.widget.ImageButton
import com.minevex.leleonlinefm.Host.status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * Looked up on each use, from the current test's application.
     */
    private val audioManager get() = Host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Test
    fun startUpGoesForegroundWithThePausedNotification() {
        // The application has already queued a start of RadioService; peek leaves it queued for
        // Host.startService to take.
        assertEquals(ComponentName(Host.app, RadioService::class.java), shadowOf(Host.app).peekNextStartedService().component)
        val service = Host.startService()

        val notificationManager = Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Start-up creates the notification channel, goes foreground with the paused notification
        // and its single Play action, takes a wake lock and asks for AUDIOFOCUS_GAIN.
        assertNotNull(notificationManager.getNotificationChannel(RadioService.CHANNEL_ID))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(RadioService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Leleonline FM", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("La Station est en pause", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Play", notification.actions.single().title)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).lastAudioFocusRequest.durationHint)

        // Each start request holds the wake lock; destroying the service lets go of all of it.
        service.onStartCommand(Intent(), 0, 2)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Both the first lock seen and the latest one are checked after destruction.
        service.onDestroy()
        assertFalse(wakeLock.isHeld)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun audioFocusPausesDucksAndReleasesThePlayer() = Station().use { station ->
        Host.pointStreamAt(station.port)
        val service = Host.startService()
        val activity = Host.launch()
        assertTrue(Host.playing())
        val focus = shadowOf(audioManager).lastAudioFocusRequest.listener

        // Ducking halves the volume to 0.5, and regaining focus restores 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.5f, Host.player(service)!!.volume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1.0f, Host.player(service)!!.volume)

        // A brief loss pauses playback and shows stopped; regaining focus plays again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(Host.player(service)!!.playWhenReady)
        assertEquals(activity.getString(R.string.station_stopped), activity.status())
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(Host.player(service)!!.isPlaying)
        assertEquals(activity.getString(R.string.station_playing), activity.status())

        // A pause by the user after that is kept through a later brief loss.
        activity.findViewById<ImageButton>(R.id.playPauseButton).performClick()
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // After the user's pause, regaining focus leaves the player paused.
        assertFalse(Host.player(service)!!.playWhenReady)
        assertEquals(activity.getString(R.string.station_paused), activity.status())

        // A lasting loss releases the player, whose field becomes null, and shows stopped.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertNull(Host.player(service))
        assertEquals(activity.getString(R.string.station_stopped), activity.status())
    }
}
