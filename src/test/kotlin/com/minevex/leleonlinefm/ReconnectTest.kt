/*
 * Checks what the service does when nothing answers at the stream URL. Host.freePort returns a
 * port whose socket is closed again, so every connection fails until a Station is started on that
 * same port. The tests count the retries and the final error, check that an exit stops a pending
 * retry, and check that the refresh button and the swipe restart a failed stream once the station
 * is up.
 */
package com.minevex.leleonlinefm

import android.content.Intent
import android.widget.ImageButton
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.minevex.leleonlinefm.Host.status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ReconnectTest {

    @Test
    fun failedStreamIsRetriedThreeTimesThenReportedAsANetworkError() {
        // Every error the callback receives, in order.
        val errors = mutableListOf<Exception>()
        Host.pointStreamAt(Host.freePort())
        val service = Host.startService()
        service.setCallback(object : PlayerCallback {
            override fun onPlaybackStateChanged(playbackState: Int) {}
            override fun onError(error: Exception) { errors += error }
        })
        service.playStream()

        // Up to 150 s of looper clock in 100 ms steps is allowed for the attempts; the wait ends
        // at the first IOException.
        assertTrue(Host.runUntil(clockMs = 150_000, stepMs = 100) { errors.any { it is IOException } })
        // The first attempt and three retries each fail with the player's error.
        assertEquals(5, errors.size)
        assertTrue(errors.take(4).all { it is PlaybackException })
        // The fifth error is the IOException that ended the wait, and it carries the network
        // message.
        assertEquals("Unable to connect. Please check your network connection.", errors.last().message)
    }

    @Test
    fun exitStopsAPendingRetry() {
        val port = Host.freePort()
        Host.pointStreamAt(port)
        val service = Host.startService()
        service.playStream()
        assertTrue(Host.runUntil { Host.player(service)!!.playerError != null })

        service.onStartCommand(Intent(Host.app, RadioService::class.java).setAction(RadioService.ACTION_STOP), 0, 2)
        // With a station on the same port, any retry still pending would succeed and create a
        // player.
        Station(port).use {
            // This wait is expected to time out after 30 s of clock with no player.
            Host.runUntil(clockMs = 30_000, stepMs = 100) { Host.player(service) != null }
            assertNull(Host.player(service))
        }
    }

    @Test
    fun refreshButtonRestartsAFailedStream() = refreshAfterFailure { activity ->
        activity.findViewById<ImageButton>(R.id.refreshButton).performClick()
    }

    @Test
    fun swipeRestartsAFailedStreamAndClearsTheSpinner() = refreshAfterFailure { activity ->
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The spinner is set the way a real swipe would show it.
        swipe.isRefreshing = true
        // The swipe gesture ends in the listener that MainActivity set.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertFalse(swipe.isRefreshing)
    }

    /**
     * Fails the stream first, then starts a station on that port and runs refresh. Right after
     * refresh, before the looper moves, the screen shows loading and the player is buffering.
     */
    private fun refreshAfterFailure(refresh: (MainActivity) -> Unit) {
        val port = Host.freePort()
        Host.pointStreamAt(port)
        val service = Host.startService()
        val activity = Host.launch()
        assertTrue(Host.runUntil { activity.status() == activity.getString(R.string.station_stopped) })
        assertEquals(Player.STATE_IDLE, Host.player(service)!!.playbackState)

        Station(port).use {
            refresh(activity)
            assertEquals(activity.getString(R.string.station_loading), activity.status())
            assertEquals(Player.STATE_BUFFERING, Host.player(service)!!.playbackState)
            assertTrue(Host.playing())
        }
    }
}
