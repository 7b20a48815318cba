/*
 * Drives the radio screen by binding to RadioService while the activity is visible, and turns
 * button taps, swipes and exit requests into playback calls on that service. The service reports
 * back through the PlayerCallback methods, which rewrite the local isPlaying flag and the status
 * text, so the icon and message follow the player and not only the last tap. Binding happens in
 * onStart and unbinding in onStop, so every control checks isBound and a non-null service before
 * acting. Leaving through the exit dialog sends a stop action to the service, cancels its
 * notification and clears the app cache.
 */
package com.minevex.leleonlinefm

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.IOException

class MainActivity : AppCompatActivity(), PlayerCallback {

    /**
     * Kept after unbinding, so its being non-null is what marks a later connection as not the
     * first.
     */
    private var radioService: RadioService? = null
    /**
     * Set from the return value of bindService in onStart, so it can be true before
     * onServiceConnected has supplied radioService; callers therefore still null-check the
     * service.
     */
    private var isBound = false
    private lateinit var playPauseButton: ImageButton
    private lateinit var refreshButton: ImageButton
    private lateinit var playbackStatusTextView: TextView
    /**
     * Local mirror of the player state: flipped at once on a tap and later overwritten by
     * onPlaybackStateChanged.
     */
    private var isPlaying = false
    private lateinit var exitButton: ImageButton
    /**
     * The first connection starts playback at once; a bind on return from the background leaves
     * playback as the user left it.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as RadioService.LocalBinder
            val firstConnection = radioService == null
            radioService = binder.getService()
            isBound = true
            // Registering the activity here routes the service's state changes and errors into the
            // callbacks below.
            radioService?.setCallback(this@MainActivity)
            if (firstConnection) radioService?.playStream()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the flag is cleared; radioService keeps the old reference, so a reconnection
            // will not restart playback.
            isBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the layout for the activity
        setContentView(R.layout.activity_main)

        // Set up views and listeners
        playPauseButton = findViewById(R.id.playPauseButton)
        refreshButton = findViewById(R.id.refreshButton)
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        playbackStatusTextView = findViewById(R.id.playbackStatusTextView)
        // Shown until the first state callback replaces it.
        playbackStatusTextView.text = getString(R.string.station_loading)

        // Request notification permission on Android 13 and later
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is matched in onRequestPermissionsResult; playback does not wait
                // for the answer.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }

        playPauseButton.setOnClickListener {
            if (isBound) {
                radioService?.let {
                    // Toggles from the local flag, not by querying the player, so the icon and
                    // text change before the service reports the new state.
                    if (isPlaying) {
                        it.pauseStream()
                        isPlaying = false
                    } else {
                        it.playStream()
                        isPlaying = true
                    }
                    updatePlayPauseButton()
                    updatePlaybackStatusMessage()
                }
            }
        }

        swipeRefreshLayout.setOnRefreshListener {
            if (isBound) {
                radioService?.let {
                    it.playStream() // This will attempt to restart playback
                    playbackStatusTextView.text = getString(R.string.station_loading)
                }
            }
            // Reset at once, so the spinner only flashes; progress is shown through the loading
            // text instead.
            swipeRefreshLayout.isRefreshing = false
        }

		// Same restart as the swipe gesture, for users who tap instead.
		refreshButton.setOnClickListener {
            if (isBound) {
                radioService?.let {
                    it.playStream() // This will attempt to restart playback
                    playbackStatusTextView.text = getString(R.string.station_loading)
                }
            }
        }

        // Initialize the exit button
        exitButton = findViewById(R.id.exitButton)
        exitButton.setOnClickListener {
            showExitConfirmationDialog()
        }

        // Check battery optimization status
        checkBatteryOptimization()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code is handled only by the superclass.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission denied
                Toast.makeText(this, "Permission denied for notifications", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun checkBatteryOptimization() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if it is not running, so binding works even when
        // nothing has started it.
        Intent(this, RadioService::class.java).also { intent ->
            isBound = bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        if (isBound) {
            // Unbinding while the activity is hidden leaves a started service running, so playback
            // can continue in the background.
            unbindService(connection)
            isBound = false
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        try {
            // Every listed state rewrites isPlaying; READY sets it true, so
            // updatePlaybackStatusMessage then shows the playing text, and unlisted states leave
            // the UI unchanged.
            when (playbackState) {
                Player.STATE_IDLE -> {
                    isPlaying = false
                    playbackStatusTextView.text = getString(R.string.station_stopped)
                    updatePlayPauseButton()
                }
                Player.STATE_BUFFERING -> {
                    isPlaying = false
                    playbackStatusTextView.text = getString(R.string.station_buffering)
                    updatePlayPauseButton()
                }
                Player.STATE_READY -> {
                    isPlaying = true
                    updatePlayPauseButton()
                    updatePlaybackStatusMessage()
                }
                Player.STATE_ENDED -> {
                    isPlaying = false
                    playbackStatusTextView.text = getString(R.string.station_ended)
                    updatePlayPauseButton()
                }
            }
        } catch (e: Exception) {
            // Failures while updating views are logged and reduced to a short toast instead of
            // being thrown back to the service.
            Log.e("MainActivity", "Error in onPlaybackStateChanged: ${e.message}")
            Toast.makeText(this, "An error occurred", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showErrorDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage(message)
        builder.setPositiveButton("OK", null)
        builder.show()
    }

    override fun onError(error: Exception) {
        // runOnUiThread lets the service report errors from any thread while the view updates
        // still run on the main thread.
        runOnUiThread {
            Log.e("MainActivity", "Error: ${error.message}", error)
            // An IOException counts as a network problem and adds a toast, a PlaybackException
            // only changes the status text, and anything else also opens a modal dialog.
            when (error) {
                is IOException -> {
                    playbackStatusTextView.text = getString(R.string.network_error)
                    Toast.makeText(this, "Network error. Please check your internet connection.", Toast.LENGTH_SHORT).show()
                }
                is PlaybackException -> {
                    playbackStatusTextView.text = getString(R.string.playback_error)
                }
                else -> {
                    playbackStatusTextView.text = getString(R.string.generic_error)
                    showErrorDialog("An unexpected error occurred. Please try again later or contact support.")
                }
            }
        }
    }

    /**
     * Only the icon changes here; the status text is set separately by updatePlaybackStatusMessage
     * or the state callbacks.
     */
    private fun updatePlayPauseButton() {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.pause_button)
        } else {
            playPauseButton.setImageResource(R.drawable.play_button)
        }
    }

    private fun updatePlaybackStatusMessage() {
        if (isPlaying) {
            playbackStatusTextView.text = getString(R.string.station_playing)
        } else {
            playbackStatusTextView.text = getString(R.string.station_paused)
        }
    }

    private fun showExitConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.exit_confirmation_message)
            .setPositiveButton(R.string.exit_confirmation_yes) { _, _ ->
                if (isBound && radioService != null) {
                    // The stop request is sent only while bound.
                    val stopIntent = Intent(this, RadioService::class.java).apply {
                        action = RadioService.ACTION_STOP
                    }
                    startService(stopIntent)
                }
                // The notification is cancelled and the cache cleared whether or not the stop
                // request was sent.
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(RadioService.NOTIFICATION_ID)
                Utils.clearApplicationCache(this)
                // finishAndRemoveTask also drops the app from the recent-tasks list, not only this
                // activity.
                finishAndRemoveTask()
            }
            .setNegativeButton(R.string.exit_confirmation_no) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destruction, so on the exit path the cache is cleared a second time.
        Utils.clearApplicationCache(this)
    }
}
