package com.minevex.leleonlinefm

import android.widget.ImageButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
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

    private fun MainActivity.status() = findViewById<TextView>(R.id.playbackStatusTextView).text.toString()

    private fun MainActivity.icon() = shadowOf(findViewById<ImageButton>(R.id.playPauseButton).drawable).createdFromResId

    @Test
    fun mainScreenPlaysTheStation() {
        Host.startService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        assertEquals(activity.getString(R.string.station_loading), activity.status())

        controller.start().resume()
        assertTrue(Host.playing())
        assertEquals(activity.getString(R.string.station_playing), activity.status())
        assertEquals(R.drawable.pause_button, activity.icon())
    }
}
