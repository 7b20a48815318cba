/*
 * Checks playback end to end through the service, the main screen and the notification, against a
 * fresh local Station that serves a generated WAV tone and is closed after each test.
 * Host.startService must come before the activity, since it takes the start request already queued
 * in the application and registers the service's binder for bindService. Host.playing advances the
 * looper clock until the notification reports playback, so it is the wait point after every play.
 */
package com.minevex.leleonlinefm

import android.os.Looper
import android.widget.ImageButton
import com.minevex.leleonlinefm.Host.status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var station: Station

    @Before
    fun startStation() {
        station = Station()
        Host.pointStreamAt(station.port)
    }

    @After
    fun stopStation() = station.close()

    /**
     * Gives the resource ID that the button's current drawable was created from, so it can be
     * compared with R.drawable values.
     */
    private fun MainActivity.icon() = shadowOf(findViewById<ImageButton>(R.id.playPauseButton).drawable).createdFromResId

    /**
     * Fails the test unless a notification exists and carries exactly one action.
     */
    private fun notificationAction() = Host.notification()!!.actions.single()

    @Test
    fun mainScreenPlaysTheStation() {
        Host.startService()
        // Only create() runs here, so the loading status can be checked before start and resume
        // begin playback.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        assertEquals(activity.getString(R.string.station_loading), activity.status())

        controller.start().resume()
        assertTrue(Host.playing())
        assertEquals(activity.getString(R.string.station_playing), activity.status())
        assertEquals(R.drawable.pause_button, activity.icon())
    }

    @Test
    fun playPauseButtonTogglesTheStream() {
        val service = Host.startService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(Host.playing())
        val button = activity.findViewById<ImageButton>(R.id.playPauseButton)

        button.performClick()
        assertEquals(activity.getString(R.string.station_paused), activity.status())
        assertEquals(R.drawable.play_button, activity.icon())
        assertEquals("La Station est en pause", Host.notificationText())
        assertEquals("Play", notificationAction().title)

        // Leaving the app and coming back binds again; the pause stays.
        controller.pause().stop().restart().start().resume()
        // Runs the callbacks posted during rebinding before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.station_paused), activity.status())
        // Reads the player inside the service, so the pause is shown to hold on the player and not
        // only on screen.
        assertFalse(Host.player(service)!!.playWhenReady)

        button.performClick()
        assertEquals(activity.getString(R.string.station_playing), activity.status())
        assertEquals(R.drawable.pause_button, activity.icon())
        assertTrue(Host.playing())
        assertEquals("Pause", notificationAction().title)
    }

    @Test
    fun notificationActionReachesTheServiceThroughTheReceiver() {
        val service = Host.startService()
        val activity = Host.launch()
        assertTrue(Host.playing())

        // Sending the action's PendingIntent ends in a recorded service start with the matching
        // action. Robolectric does not deliver that start, so the test hands it to onStartCommand
        // itself with start ID 2, after the 1 used by Host.startService.
        fun tap(title: String, action: String) {
            assertEquals(title, notificationAction().title)
            notificationAction().actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            val forwarded = shadowOf(Host.app).allStartedServices.last()
            assertEquals(action, forwarded.action)
            service.onStartCommand(forwarded, 0, 2)
        }

        tap("Pause", RadioService.ACTION_PAUSE)
        // A pause from the notification shows station_stopped, where the button's pause shows
        // station_paused.
        assertEquals(activity.getString(R.string.station_stopped), activity.status())
        assertEquals("La Station est en pause", Host.notificationText())
        tap("Play", RadioService.ACTION_PLAY)
        assertTrue(Host.playing())
        assertEquals(activity.getString(R.string.station_playing), activity.status())
    }
}
