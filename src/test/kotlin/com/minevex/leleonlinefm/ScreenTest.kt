/*
 * Checks how the main screen reacts to errors, to the exit button and to the answer to the
 * notification permission request. Before each test a Station is started, the service and activity
 * are brought up, and the test waits until the stream plays, so every test begins from live
 * playback. The exit test passes the stop request on to the service by hand, since Robolectric
 * records service starts without delivering them.
 */
package com.minevex.leleonlinefm

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.PlaybackException
import com.minevex.leleonlinefm.Host.status
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private lateinit var station: Station
    private lateinit var service: RadioService
    private lateinit var activity: MainActivity

    /** A stream that plays on needs no notification update while these jobs run. */
    @Before
    fun launch() {
        station = Station()
        Host.pointStreamAt(station.port)
        service = Host.startService()
        activity = Host.launch()
        assertTrue(Host.playing())
    }

    @After
    fun stopStation() = station.close()

    /**
     * Fails the test if the latest dialog is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun errorsAreShownByKind() {
        // An IOException gives the network status and a toast.
        activity.onError(IOException("offline"))
        assertEquals(activity.getString(R.string.network_error), activity.status())
        assertEquals("Network error. Please check your internet connection.", ShadowToast.getTextOfLatestToast())

        // A PlaybackException gives the playback status and shows no dialog.
        activity.onError(PlaybackException("bad stream", null, PlaybackException.ERROR_CODE_DECODING_FAILED))
        assertEquals(activity.getString(R.string.playback_error), activity.status())
        assertNull(ShadowDialog.getLatestDialog())

        // Any other exception gives the generic status and an AlertDialog titled Error; alertTitle
        // is the appcompat view that holds the title.
        activity.onError(IllegalStateException("odd"))
        assertEquals(activity.getString(R.string.generic_error), activity.status())
        assertEquals("Error", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun exitAsksFirstAndYesStopsEverything() {
        // One file goes in the external cache and one in the external files directory; exiting
        // deletes only the first.
        val cached = File(activity.externalCacheDir, "cached.bin").apply { writeText("x") }
        val kept = File(activity.getExternalFilesDir(null), "kept.bin").apply { writeText("x") }
        val exit = activity.findViewById<ImageButton>(R.id.exitButton)

        exit.performClick()
        // Saying no closes the dialog and leaves the activity and the cache as they were.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(latestDialog().isShowing)
        assertFalse(activity.isFinishing)
        assertTrue(cached.exists())

        exit.performClick()
        // Saying yes removes the notification, empties the cache and finishes the activity.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Host.notification())
        assertFalse(cached.exists())
        assertTrue(kept.exists())
        assertTrue(activity.isFinishing)

        // bindService is listed there too: the exit's request is the last.
        val stop = shadowOf(Host.app).allStartedServices.last()
        assertEquals(RadioService.ACTION_STOP, stop.action)
        // Once the service handles the stop, the screen shows stopped and the service has left the
        // foreground.
        service.onStartCommand(stop, 0, 2)
        assertEquals(activity.getString(R.string.station_stopped), activity.status())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(Host.notification())
    }

    @Test
    fun notificationPermissionIsAskedAndADenialToasted() {
        // At launch the activity asked for POST_NOTIFICATIONS with request code 1.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)

        // A grant shows no toast; a denial shows one.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNull(ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denied for notifications", ShadowToast.getTextOfLatestToast())
    }
}
